/* Stand-in for Tencent GDT ads (com.qq.e), an ad service that can't be reached here: init and start succeed. */
package com.qq.e.comm.managers

import android.content.Context

object GDTAdSdk {
    interface OnStartListener {
        fun onStartSuccess()
        fun onStartFailed(e: Exception)
    }

    var appId: String? = null
        private set

    @JvmStatic fun initWithoutStart(context: Context, appId: String) { this.appId = appId }
    @JvmStatic fun start(listener: OnStartListener) = listener.onStartSuccess()
}
