/*
 * Stand-in for ByteDance CSJ ads (com.bytedance.sdk.openadsdk), an ad service that can't be
 * reached here: init and start succeed, a splash load delivers one ad, shown as the SplashPanel.
 */
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import standin.SplashPanel

class AdSlot private constructor(val codeId: String?) {
    class Builder {
        private var codeId: String? = null
        fun setCodeId(value: String) = apply { codeId = value }
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = this
        fun build() = AdSlot(codeId)
    }
}

class CSJAdError(val code: Int, val msg: String?)

class CSJSplashAd internal constructor() {
    interface SplashAdListener {
        fun onSplashAdShow(ad: CSJSplashAd?)
        fun onSplashAdClick(ad: CSJSplashAd?)
        fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int)
    }

    private var listener: SplashAdListener? = null
    fun setSplashAdListener(value: SplashAdListener) { listener = value }
    fun showSplashView(container: ViewGroup) = SplashPanel.show(container,
        { listener?.onSplashAdShow(this) }, { listener?.onSplashAdClick(this) }, { listener?.onSplashAdClose(this, 1) })
}

abstract class TTCustomController {
    open fun isCanUseLocation() = true
    open fun isCanUsePhoneState() = true
    open fun isCanUseAndroidId() = true
    open fun isCanUseWifiState() = true
    open fun isCanUseWriteExternal() = true
    open fun isCanUsePermissionRecordAudio() = true
    open fun getDevOaid(): String? = null
    open fun alist() = true
    open fun userPrivacyConfig(): Map<String, Any>? = null
}

class TTAdConfig private constructor(val appId: String?, val controller: TTCustomController?) {
    class Builder {
        private var appId: String? = null
        private var controller: TTCustomController? = null
        fun appId(value: String) = apply { appId = value }
        fun appName(value: String) = this
        fun debug(value: Boolean) = this
        fun data(value: String) = this
        fun useMediation(value: Boolean) = this
        fun supportMultiProcess(value: Boolean) = this
        fun customController(value: TTCustomController) = apply { controller = value }
        fun build() = TTAdConfig(appId, controller)
    }
}

interface TTAdNative {
    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd?)
        fun onSplashLoadFail(err: CSJAdError?)
        fun onSplashRenderFail(ad: CSJSplashAd?, err: CSJAdError?)
        fun onSplashRenderSuccess(ad: CSJSplashAd?)
    }

    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeout: Int)
}

class TTAdManager internal constructor() {
    fun createAdNative(activity: Activity): TTAdNative = object : TTAdNative {
        // The slot and timeout are ignored here, and every load succeeds and renders at once on
        // the caller's thread. The real SDK loads over the network, answers later, and can call
        // onSplashLoadFail or onSplashRenderFail.
        override fun loadSplashAd(slot: AdSlot, listener: TTAdNative.CSJSplashAdListener, timeout: Int) {
            val ad = CSJSplashAd()
            listener.onSplashLoadSuccess(ad)
            listener.onSplashRenderSuccess(ad)
        }
    }
}

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    var config: TTAdConfig? = null
        private set
    private val manager = TTAdManager()

    @JvmStatic fun init(context: Context, config: TTAdConfig) { this.config = config }
    /**
     * start always reports success at once here, while the real SDK can call fail.
     */
    @JvmStatic fun start(callback: Callback) = callback.success()
    @JvmStatic fun getAdManager() = manager
}
