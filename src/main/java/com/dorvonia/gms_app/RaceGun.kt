/*
 * Plays a bundled start-gun recording through a static AudioTrack after a stretch of silence, then
 * polls the track's output timestamps to work out the elapsedRealtime moment the first recorded
 * sample will be heard. That value goes to the Flutter MethodChannel result once the moment
 * arrives. All polling, delivery and the later auto-stop run on the main-thread handler. An epoch
 * counter, raised by every stop(), voids callbacks left over from an earlier play. Only one result
 * is pending at a time, and every failure path answers it with an error and then stops.
 */
package com.dorvonia.gms_app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel

class RaceGun {
    private val handler = Handler(Looper.getMainLooper())
    private var track: AudioTrack? = null
    private var pending: MethodChannel.Result? = null
    /**
     * Each callback holds the value seen at play time as a ticket and does nothing once epoch has
     * moved past it.
     */
    private var epoch = 0

    fun stop() {
        epoch++
        handler.removeCallbacksAndMessages(null)
        val current = track
        if (current != null) {
            try {
                current.stop()
            } catch (e: Exception) {
            }
            current.release()
        }
        track = null
        // A still-pending result is failed here so the caller is answered exactly once.
        pending?.error("race_cancelled", "发令已取消", null)
        pending = null
    }

    fun play(context: Context, result: MethodChannel.Result) {
        // stop() runs before the ticket is taken, so any earlier pending result is cancelled and
        // the new ticket is unique.
        stop()
        pending = result
        val ticket = epoch
        try {
            val pcm = context.resources.openRawResource(R.raw.race_gun)
                .use { RecordedStartAudio.samples(it.readBytes()) }
            // This rate must match the 48 kHz that samples() enforces; with WARMUP_MS of 500 the
            // lead is 500 * 48000 / 1000 = 24000 frames.
            val rate = 48_000
            // Silence before the shot so the output clock can be measured before it plays
            val lead = RecordedStartAudio.WARMUP_MS.toInt() * rate / 1000
            // Extra 12000 samples of trailing silence after the recording
            val playback = ShortArray(pcm.size + lead + 12_000)
            pcm.copyInto(playback, lead)
            // Static mode with two bytes per 16-bit sample loads the whole clip before play
            // starts.
            val next = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(playback.size * 2)
                .build()
            track = next
            // A short write throws into the outer catch and is reported as race_audio.
            check(next.write(playback, 0, playback.size) == playback.size) {
                "枪声音频加载失败"
            }
            val issuedAt = SystemClock.elapsedRealtime()
            next.play()
            // -1 means no timestamp seen yet, so at least two readings with a rising frame
            // position are needed before the clock is trusted.
            var lastFrame = -1L

            fun poll() {
                if (ticket != epoch || track !== next) return
                try {
                    val timestamp = AudioTimestamp()
                    if (next.getTimestamp(timestamp) && timestamp.framePosition > 0) {
                        val advanced = lastFrame >= 0 && timestamp.framePosition > lastFrame
                        lastFrame = timestamp.framePosition
                        if (advanced) {
                            // Nanoseconds from now until the first recorded sample reaches the output
                            val outputAtNano = timestamp.nanoTime + (lead - timestamp.framePosition) * 1_000_000_000L /
                                rate -
                                System.nanoTime()
                            // Example: framePosition 4800 with lead 24000 leaves 19200 frames, or
                            // 400 ms, after the timestamp's nanoTime. If that was 10 ms ago,
                            // outputAtNano is 390 ms and elapsedStart is now plus 390.
                            val elapsedStart = SystemClock.elapsedRealtime() + outputAtNano.div(1_000_000L)
                            // Offsets outside -0.5 s to 5 s end in a race_clock error.
                            check(outputAtNano > -500_000_000L && outputAtNano < 5_000_000_000L) {
                                "音频输出时钟异常"
                            }
                            handler.postDelayed({
                                if (ticket != epoch || track !== next) return@postDelayed
                                pending?.success(elapsedStart)
                                pending = null
                                // After the recording's length plus 250 ms the track is stopped;
                                // pending is already null, so no cancellation error is sent.
                                handler.postDelayed(
                                    { if (ticket == epoch) stop() },
                                    (pcm.size * 1_000L / rate) + 250L,
                                )
                            }, ((outputAtNano + 999_999L) / 1_000_000L).coerceAtLeast(0))
                            return
                        }
                    }
                    // No advancing timestamp within 400 ms of play() gives up.
                    if (SystemClock.elapsedRealtime() - issuedAt >= 400L) {
                        throw IllegalStateException("当前音频设备无法确认枪响时间，请使用手机扬声器或手动计时")
                    }
                    handler.postDelayed({ poll() }, 5L)
                } catch (e: Exception) {
                    pending?.error("race_clock", e.message, null)
                    // Clearing pending before stop() keeps stop from sending a second
                    // race_cancelled error.
                    pending = null
                    stop()
                }
            }
            handler.post { poll() }
        } catch (e: Exception) {
            pending?.error("race_audio", e.message, null)
            pending = null
            stop()
        }
    }
}
