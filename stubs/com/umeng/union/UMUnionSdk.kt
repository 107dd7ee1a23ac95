/*
 * Stand-in for Umeng union ads (com.umeng.union), an ad service that can't be reached here: init
 * succeeds and a splash load delivers one ad, shown as the plain SplashPanel.
 */
package com.umeng.union

import android.content.Context
import android.view.ViewGroup
import com.umeng.union.api.UMAdConfig
import com.umeng.union.api.UMUnionApi
import standin.SplashPanel

object UMUnionSdk {
    var autoLoad = true
        private set

    @JvmStatic fun setAdAutoLoadEnable(value: Boolean) { autoLoad = value }
    @JvmStatic fun init(context: Context) {}
    @JvmStatic fun loadSplashAd(config: UMAdConfig, listener: UMUnionApi.AdLoadListener<UMSplashAD>, timeout: Int) =
        listener.onSuccess(UMUnionApi.AdType.SPLASH, UMSplashAD())
}

class UMSplashAD internal constructor() {
    private var listener: UMUnionApi.SplashAdListener? = null
    fun setAdEventListener(value: UMUnionApi.SplashAdListener) { listener = value }
    fun show(container: ViewGroup) = SplashPanel.show(container,
        { listener?.onExposed() }, { listener?.onClicked(it) }, { listener?.onDismissed() })
}
