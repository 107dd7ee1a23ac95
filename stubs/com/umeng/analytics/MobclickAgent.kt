/*
 * Stand-in for Umeng analytics (MobclickAgent), whose service can't be reached here: writes each
 * event and page resume or pause to the Android log (tag umeng); after disable it sends nothing.
 */
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    enum class PageMode { MANUAL }
    var pageMode: PageMode? = null
        private set
    var catchUncaughtExceptions = true
        private set
    var disabled = false
        private set

    @JvmStatic fun setPageCollectionMode(mode: PageMode) { pageMode = mode }
    @JvmStatic fun setCatchUncaughtExceptions(value: Boolean) { catchUncaughtExceptions = value }
    @JvmStatic fun disable() { disabled = true }
    @JvmStatic fun onResume(context: Context) = send("resume ${context.javaClass.simpleName}")
    @JvmStatic fun onPause(context: Context) = send("pause ${context.javaClass.simpleName}")
    @JvmStatic fun onEvent(context: Context, eventId: String) = send("event $eventId")

    private fun send(message: String) { if (!disabled) Log.i("umeng", message) }
}
