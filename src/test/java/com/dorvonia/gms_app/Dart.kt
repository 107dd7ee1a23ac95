package com.dorvonia.gms_app

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the Dart side of the app: calls channels on a started MainActivity and keeps what native code sends. */
class Dart(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    data class Reply(val value: Any?, val code: String? = null, val message: String? = null, val implemented: Boolean = true)

    val activity: MainActivity get() = controller.get()
    private val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger
    val sent = mutableListOf<Triple<String, String, Any?>>()
    var onSend: (String, String, Any?) -> Unit = { _, _, _ -> }

    init { messenger.dart = { channel, method, args -> sent += Triple(channel, method, args); onSend(channel, method, args) } }

    /** Starts a call; the returned list fills with each reply as it comes. */
    fun start(channel: String, method: String, args: Any? = null): MutableList<Reply> {
        val replies = mutableListOf<Reply>()
        messenger.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += Reply(null, errorCode, errorMessage) }
            override fun notImplemented() { replies += Reply(null, implemented = false) }
        })
        return replies
    }

    fun call(channel: String, method: String, args: Any? = null): Reply = await(start(channel, method, args))

    companion object {
        /** Runs the main looper until [replies] holds an answer, while workers finish off it. */
        fun await(replies: List<Reply>, millis: Long = 20_000): Reply {
            val end = System.currentTimeMillis() + millis
            while (replies.isEmpty() && System.currentTimeMillis() < end) { idle(); Thread.sleep(2) }
            return replies.firstOrNull() ?: throw AssertionError("no reply")
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
