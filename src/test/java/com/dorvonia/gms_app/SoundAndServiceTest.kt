/*
 * Covers the speech channel, the race gun, the WAV start sound parser and the LAN foreground
 * service. Speech requests wait until the text-to-speech engine reports its init result, which the
 * test fires by hand. The race gun runs against AudioDevice, a shadowed AudioTrack whose output
 * clock the test can start or hold at zero, and must report the moment the shot sounds on the
 * elapsedRealtime clock. The service test starts and stops the service over its channel and checks
 * its notification and wake lock.
 */
package com.dorvonia.gms_app

import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SoundAndServiceTest {
    private val dart = Dart()
    /**
     * The shadow of the most recent TextToSpeech, the one built by the speech bridge.
     */
    private val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private fun speak(text: String, vararg args: Pair<String, Any>) = dart.start("gms/speech", "speak", mapOf("text" to text) + args)

    @Test
    fun speechIsSpokenOnceTheEngineStarts() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        // Blank text is answered null at once, even before the engine has started.
        assertEquals(Dart.Reply(null), Dart.await(speak("  ")))
        val spoken = speak("预备", "wait" to true)
        // With wait true the reply is held until the text is spoken, and nothing is spoken before
        // init.
        assertTrue(spoken.isEmpty())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        Dart.idle()
        assertEquals("预备", engine.lastSpokenText)
        assertEquals(listOf(Dart.Reply(null)), spoken)
    }

    @Test
    fun noEngineAndAFullQueueAreRefused() {
        // 32 requests queue while the engine has not started; the 33rd is refused with tts_busy.
        val waiting = (1..32).map { speak("第$it", "queue" to true) }
        assertEquals("tts_busy", Dart.await(speak("第33", "queue" to true)).code)
        // An ERROR init fails each of the waiting requests with tts_unavailable.
        engine.onInitListener.onInit(TextToSpeech.ERROR)
        Dart.idle()
        assertTrue(waiting.all { it.single().code == "tts_unavailable" })
    }

    /** Plays the audio device: takes the samples written, and runs its output clock when [clockRuns]. */
    @Implements(AudioTrack::class)
    class AudioDevice : ShadowAudioTrack() {
        private var started = 0L

        /**
         * Reports every sample as written so playback goes on.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean) = size

        @Implementation
        override fun play() { super.play(); started = SystemClock.elapsedRealtime() }

        @Implementation
        fun getTimestamp(timestamp: AudioTimestamp): Boolean {
            // 48 frames per millisecond is 48 kHz; the + 1 makes the position already 48 at the
            // moment of play, while a stopped clock stays at 0.
            timestamp.framePosition = if (clockRuns) 48 * (SystemClock.elapsedRealtime() - started + 1) else 0
            timestamp.nanoTime = System.nanoTime()
            return true
        }

        /**
         * Static, so each test sets it before starting the gun.
         */
        companion object { var clockRuns = false }
    }

    /**
     * Idling the main looper for a span moves Robolectric's SystemClock forward with it, which is
     * the clock AudioDevice reads.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    @Config(shadows = [AudioDevice::class])
    fun gunAnswersTheMomentTheShotSounds() {
        AudioDevice.clockRuns = true
        val issued = SystemClock.elapsedRealtime()
        val shot = dart.start("gms/race_gun", "play")
        // After 20 ms the shot has not sounded, so there is no reply yet.
        idle(20)
        assertTrue(shot.isEmpty())
        idle(600)
        // The reply is an elapsedRealtime time in ms, which should be the moment of the call plus
        // WARMUP_MS, within 10 ms.
        assertEquals((issued + RecordedStartAudio.WARMUP_MS).toDouble(), (shot.single().value as Long).toDouble(), 10.0)
    }

    @Test
    @Config(shadows = [AudioDevice::class])
    fun gunWithoutAClockOrCancelledFails() {
        AudioDevice.clockRuns = false
        val shot = dart.start("gms/race_gun", "play")
        // With the output position stuck at 0, the play fails with race_clock within 500 ms.
        idle(500)
        assertEquals("race_clock", shot.single().code)
        val first = dart.start("gms/race_gun", "play")
        val second = dart.start("gms/race_gun", "play")
        // A new play cancels the one still waiting, and stop cancels the one that took its place.
        assertEquals("race_cancelled", first.single().code)
        dart.call("gms/race_gun", "stop")
        assertEquals("race_cancelled", second.single().code)
    }

    /**
     * A 44-byte little-endian header: RIFF with size 36 + data, the given tag, a 16-byte fmt chunk
     * for PCM, one channel, the given rate, rate × 2 bytes per second, block align 2 and 16 bits,
     * then the data chunk of the given length.
     */
    private fun wav(rate: Int = 48_000, data: Int = 4, tag: String = "WAVE") = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + data).put(tag.toByteArray()).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
    }.array()

    @Test
    fun recordedStartAudioTakesOnly48kHzMonoPcm() {
        // Four data bytes give two 16-bit samples.
        assertEquals(2, RecordedStartAudio.samples(wav()).size)
        fun refused(bytes: ByteArray) = runCatching { RecordedStartAudio.samples(bytes) }.exceptionOrNull()?.message
        assertEquals("发令音频不是WAV", refused(wav(tag = "AVI ")))
        assertEquals("发令音频必须是48kHz单声道16位PCM", refused(wav(rate = 44_100)))
        // A declared length of 3 with one extra byte appended gives an odd data length, which is
        // refused.
        assertEquals("发令音频数据无效", refused(wav(data = 3) + 0))
    }

    @Test
    fun lanServiceShowsItsNotificationAndHoldsTheLockUntilStop() {
        dart.call("gms/lan_service", "start")
        val app = shadowOf(dart.activity.application)
        assertEquals(LanForegroundService::class.java.name, app.nextStartedService.component!!.className)
        // Robolectric only records the start request, so the service is built and created by hand
        // to see what it does.
        val service = Robolectric.buildService(LanForegroundService::class.java).create()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("电脑管理正在运行", shadowOf(notification).contentTitle)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // The wake lock taken on create stays held while the service runs and is released when the
        // service is destroyed.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        dart.call("gms/lan_service", "stop")
        assertEquals(LanForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(lock.isHeld)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }
}
