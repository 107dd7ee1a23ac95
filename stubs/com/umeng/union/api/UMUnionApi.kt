/* Stand-in for Umeng union ads' API types. */
package com.umeng.union.api

import android.view.View

interface UMUnionApi {
    enum class AdType { SPLASH }

    interface AdLoadListener<T> {
        fun onSuccess(adType: AdType?, ad: T?)
        fun onFailure(adType: AdType?, msg: String?)
    }

    interface SplashAdListener {
        fun onExposed()
        fun onClicked(v: View?)
        fun onDismissed()
        fun onError(code: Int, msg: String?)
    }
}

class UMAdConfig private constructor(val slotId: String?) {
    class Builder {
        private var slotId: String? = null
        fun setSlotId(value: String) = apply { slotId = value }
        fun build() = UMAdConfig(slotId)
    }
}
