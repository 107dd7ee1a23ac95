/* Stand-in for Tencent GDT's splash ad: a load delivers one ad, shown as the plain SplashPanel. */
package com.qq.e.ads.splash

import android.app.Activity
import android.view.ViewGroup
import com.qq.e.comm.util.AdError
import standin.SplashPanel

interface SplashADListener {
    fun onADDismissed()
    fun onNoAD(error: AdError)
    fun onADPresent()
    fun onADClicked()
    fun onADLoaded(expireTime: Long)
    fun onADExposure()
    fun onADTick(millisUntilFinished: Long)
}

class SplashAD(activity: Activity, val posId: String, private val listener: SplashADListener, val fetchDelay: Int) {
    fun fetchAdOnly() = listener.onADLoaded(System.currentTimeMillis() + 30 * 60_000L)
    fun showAd(container: ViewGroup) = SplashPanel.show(container,
        { listener.onADPresent(); listener.onADExposure() }, { listener.onADClicked() }, listener::onADDismissed)
}
