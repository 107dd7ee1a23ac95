/*
 * Wraps Android TextToSpeech for a Flutter method channel, speaking Simplified Chinese and
 * answering each call's result once. Construction starts initialization, which tries the system
 * default engine and then each installed TTS service until one accepts the Chinese locale.
 * Requests made before that point wait in a queue and are played in order once the engine is
 * ready. Requests that wait are tracked by utterance id, so listener callbacks reposted to the
 * main looper can settle them on done, error, stop, start (for onset) or a 45-second timeout. A
 * generation counter makes callbacks from abandoned runs do nothing after unavailable or close.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque

internal class SpeechBridge(private val activity: Activity) {
  /**
   * One speak call: wait defers the answer until playback ends, or until it starts for onset, and
   * timeout keeps the posted runnable so it can be cancelled once the request settles.
   */
  private data class Request(
    val text: String,
    val queue: Boolean,
    val wait: Boolean,
    val result: MethodChannel.Result,
    val onset: Boolean = false,
    var timeout: Runnable? = null
  )

  private val handler = Handler(Looper.getMainLooper())
  private val waiting = ArrayDeque<Request>()
  /**
   * Maps utterance ids to requests whose results are still open; together with waiting it counts
   * toward the limit of 32 in speak.
   */
  private val playing = mutableMapOf<String, Request>()

  private var engine: TextToSpeech? = null
  private var ready = false
  private var initializing = false
  private var closed = false
  /**
   * Each run, unavailable and close bump this; timers and callbacks capture the value and stop
   * once it has moved on.
   */
  private var generation = 0

  init {
    initialize()
  }

  private fun initialize() {
    // Only one run at a time, but after unavailable, a failed play or openSettings clears ready,
    // the next speak that cannot play starts a fresh run.
    if (closed || ready || initializing) return
    initializing = true
    val run = ++generation
    val engines = activity.packageManager
      .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
      .map { it.serviceInfo.packageName }
      .distinct()
    // null stands for the system default engine, tried before the installed ones
    val candidates = listOf<String?>(null) + engines
    // Overall limit across all candidates; with the 2.5-second limit per candidate, at most three
    // hanging candidates fit before this fires.
    val timeout = Runnable {
      if (run == generation && initializing) {
        unavailable("中文语音引擎启动超时，请检查系统语音设置")
      }
    }
    handler.postDelayed(timeout, 8_000)

    // Whichever comes first of the init callback, the candidate timeout or a constructor exception
    // sets settled and decides the outcome, so later arrivals for this candidate are ignored.
    fun tryNext(index: Int) {
      if (closed || run != generation || !initializing) return
      engine?.shutdown()
      engine = null
      // The final message depends on whether any installed service was found besides the default.
      if (index >= candidates.size) {
        handler.removeCallbacks(timeout)
        unavailable(
          if (engines.isEmpty()) {
            "未找到系统语音引擎，请在系统语音设置中安装或启用中文语音"
          } else {
            "系统语音引擎缺少可用中文语音，请在系统语音设置中检查中文语音包"
          }
        )
        return
      }
      var settled = false
      val candidateTimeout = Runnable {
        if (!settled && run == generation && initializing) {
          settled = true
          tryNext(index + 1)
        }
      }
      handler.postDelayed(candidateTimeout, 2_500)
      val listener = TextToSpeech.OnInitListener { status ->
        handler.post {
          if (settled || closed || run != generation || !initializing) return@post
          settled = true
          handler.removeCallbacks(candidateTimeout)
          val tts = engine
          val available = if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
              tts.setLanguage(Locale.SIMPLIFIED_CHINESE)
            } catch (_: Exception) {
              TextToSpeech.LANG_NOT_SUPPORTED
            }
          } else {
            TextToSpeech.LANG_NOT_SUPPORTED
          }
          // setLanguage returns LANG_AVAILABLE (0) or higher on success, while negative codes such
          // as LANG_MISSING_DATA move on to the next candidate.
          if (available < TextToSpeech.LANG_AVAILABLE || tts == null) {
            tryNext(index + 1)
            return@post
          }
          try {
            tts.setAudioAttributes(
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            )
            tts.setOnUtteranceProgressListener(
              object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {
                  // Taken on the callback thread before posting, so the reported elapsedRealtime
                  // milliseconds aren't delayed by the main queue.
                  val startedAt = SystemClock.elapsedRealtime()
                  handler.post {
                    // onset requests are answered with the start time instead of on completion
                    val request = playing[utteranceId]
                    // Other requests stay in playing until onDone, onError or onStop.
                    if (request != null && request.onset) {
                      playing.remove(utteranceId)
                      request.timeout?.let(handler::removeCallbacks)
                      request.result.success(startedAt)
                    }
                  }
                }

                override fun onDone(utteranceId: String) {
                  handler.post { finish(utteranceId, true) }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) {
                  handler.post { finish(utteranceId, false) }
                }

                override fun onStop(utteranceId: String, interrupted: Boolean) {
                  handler.post { finish(utteranceId, false) }
                }
              }
            )
            ready = true
            initializing = false
            handler.removeCallbacks(timeout)
            // Pending requests are replayed in arrival order.
            while (waiting.isNotEmpty()) play(waiting.removeFirst())
          } catch (_: Exception) {
            tryNext(index + 1)
          }
        }
      }
      try {
        engine =
          candidates[index]?.let { TextToSpeech(activity, listener, it) }
            ?: TextToSpeech(activity, listener)
      } catch (_: Exception) {
        settled = true
        handler.removeCallbacks(candidateTimeout)
        tryNext(index + 1)
      }
    }

    tryNext(0)
  }

  /**
   * Bumping generation stops this run's timers and callbacks; closed stays unchanged, so a later
   * speak can retry.
   */
  private fun unavailable(message: String) {
    ready = false
    initializing = false
    generation++
    engine?.shutdown()
    engine = null
    while (waiting.isNotEmpty()) {
      fail(waiting.removeFirst(), "tts_unavailable", message)
    }
  }

  fun speak(
    text: String,
    queue: Boolean,
    wait: Boolean,
    result: MethodChannel.Result,
    onset: Boolean = false
  ) {
    if (closed) {
      result.error("tts_unavailable", "语音服务已关闭", null)
      return
    }
    val phrase = text.take(500)
    if (text.isBlank()) {
      result.success(null)
      return
    }
    // Beyond 32 open requests, new calls are refused instead of queued.
    if (waiting.size + playing.size >= 32) {
      result.error("tts_busy", "语音队列较忙，请稍后重试", null)
      return
    }
    // Onset forces wait so the request stays in playing until onStart answers it.
    val request = Request(phrase, queue, wait || onset, result, onset)
    if (ready) {
      play(request)
    } else {
      // A non-queued request cancels earlier waiting ones, matching QUEUE_FLUSH once the engine is
      // ready.
      if (!queue) while (waiting.isNotEmpty()) fail(
        waiting.removeFirst(),
        "speech_interrupted",
        "播报已取消"
      )
      waiting.addLast(request)
      initialize()
    }
  }

  private fun play(request: Request) {
    // Flushing fails all open utterances first; the engine's own onStop callbacks then find no
    // entry.
    if (!request.queue) playing.keys.toList().forEach { finish(it, false) }
    val id = "gms-${UUID.randomUUID()}"
    if (request.wait) {
      playing[id] = request
      // Fails the request if no callback arrives within 45 seconds.
      val timeout = Runnable { finish(id, false) }
      handler.postDelayed(timeout, 45_000)
      request.timeout = timeout
    }
    val status =
      try {
        engine?.speak(
          request.text,
          if (request.queue) {
            TextToSpeech.QUEUE_ADD
          } else {
            TextToSpeech.QUEUE_FLUSH
          },
          null,
          id
        )
      } catch (_: Exception) {
        TextToSpeech.ERROR
      }
    if (status != TextToSpeech.SUCCESS) {
      // Cleared so the next speak re-runs initialization.
      ready = false
      if (request.wait) playing.remove(id)
      fail(request, "tts_failed", "语音播放失败，请检查媒体音量和系统中文语音设置后重试")
    } else if (!request.wait) {
      request.result.success(null)
    }
  }

  private fun finish(id: String, ok: Boolean) {
    // Removing first means a later callback for the same id, such as onStop after a timeout, finds
    // nothing, so each result is answered once.
    val request = playing.remove(id) ?: return
    request.timeout?.let(handler::removeCallbacks)
    if (ok) {
      request.result.success(null)
    } else {
      fail(request, "speech_interrupted", "语音播放失败或被中断，请重试")
    }
  }

  private fun fail(request: Request, code: String, message: String) {
    // Callers remove the request from playing themselves; this only cancels its timer and reports
    // the error.
    request.timeout?.let(handler::removeCallbacks)
    request.result.error(code, message, null)
  }

  fun stop() {
    while (waiting.isNotEmpty()) fail(waiting.removeFirst(), "speech_interrupted", "播报已取消")
    playing.keys.toList().forEach { finish(it, false) }
    engine?.stop()
  }

  fun openSettings(result: MethodChannel.Result) {
    try {
      activity.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
      // Cleared so the next speak re-initializes and picks up engine or voice changes made in
      // settings.
      ready = false
      result.success(null)
    } catch (_: Exception) {
      result.error(
        "tts_settings",
        "无法打开系统语音设置，请手动在系统设置中查找文字转语音",
        null
      )
    }
  }

  fun close() {
    closed = true
    // Together with closed, this stops any running initialization, and removing all handler
    // messages drops pending timeouts and reposted callbacks.
    generation++
    stop()
    handler.removeCallbacksAndMessages(null)
    engine?.shutdown()
    engine = null
  }
}
