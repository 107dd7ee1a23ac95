/*
 * Hosts one splash ad in its own window. onCreate reads the provider, app, placement and timeout
 * extras and checks a consent flag for that provider. It then posts a fallback timeout and, after
 * the container's first layout, calls one of three loaders. Each loader starts its SDK, requests
 * an ad and sends every SDK callback through ui, so callbacks run on the main thread only while
 * the host is still active. present replaces the load timeout with a display cap, and close is the
 * single exit; lifecycle events, back and the timeout all lead to close.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.managers.setting.GlobalSetting
import com.qq.e.comm.util.AdError
import com.umeng.union.UMSplashAD
import com.umeng.union.UMUnionSdk
import com.umeng.union.api.UMUnionApi

/**
 * 开屏广告的独立承载窗口：在本 Activity 的窗口中加载并展示各 SDK 的开屏广告，
 * 任何退场路径（生命周期/回退/超时/广告关闭）都会移除广告并结束承载页。
 */
class SplashAdActivity : Activity() {

    /**
     * Created only in the consent branch of onCreate, so every other path checks
     * ::container.isInitialized before touching it.
     */
    lateinit var container: FrameLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by close or onDestroy and never cleared; it makes close run at most once and, through
     * active, stops queued callbacks.
     */
    private var closed = false
    private var shown = false
    /**
     * SDK click callbacks set this directly, not through ui, so the click is recorded even while
     * the host is closing; onStop and onResume read it.
     */
    var clicked = false

    // 持有广告对象引用，onDestroy 时释放
    var gdt: SplashAD? = null
    var csj: CSJSplashAd? = null

    /**
     * True only before close or onDestroy has run and while the system is neither finishing nor
     * destroying the activity.
     */
    private val active get() = !closed && !isFinishing && !isDestroyed

    // 所有 SDK 回调统一经此排队到主线程；执行时才检查仍活跃，已关停则丢弃
    fun ui(action: () -> Unit) {
        // runOnUiThread runs at once on the main thread and posts otherwise; active is checked
        // when the action runs, so callbacks that arrive after close are dropped.
        runOnUiThread { if (active) action() }
    }

    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the timeout posted in
     * onCreate.
     */
    private val timeout = Runnable { close() }

    // 广告确实展示后，以 15 秒为上限重新计时
    fun present() {
        shown = true
        // Example: a 3000 ms load timer whose ad shows at 1200 ms is cancelled, and the host now
        // closes 15 s after the show, at 16200 ms.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, 15_000)
    }

    // 关停：丢弃待执行回调、移除广告 View 并结束承载页
    fun close() {
        if (closed) return
        closed = true
        // A null token removes every pending Runnable and message on this handler, including the
        // timeout, so nothing posted earlier runs after finish.
        handler.removeCallbacksAndMessages(null)
        if (::container.isInitialized) {
            container.removeAllViews()
        }
        finish()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val provider = intent.getStringExtra("provider") ?: ""

        // 仅在首次创建、且该 provider 已同意隐私时加载广告
        if (state == null) {
            // Consent is stored per provider key, and only the exact string yes counts; a missing
            // entry reads as null and fails the check.
            val consented = getSharedPreferences("splash_privacy", MODE_PRIVATE)
                .getString(provider, null) == "yes"
            if (consented) {
                container = FrameLayout(this).apply { setBackgroundColor(0xFF112F45.toInt()) }
                setContentView(container)
                val app = intent.getStringExtra("app") ?: ""
                val placement = intent.getStringExtra("placement") ?: ""
                // Clamped to 1500..5000, e.g. 800 becomes 1500 and 9000 becomes 5000; the same
                // value bounds both the SDK request and the fallback close.
                val ms = intent.getIntExtra("timeout", 3000).coerceIn(1500, 5000)
                handler.postDelayed(timeout, ms.toLong())

                // 等容器完成布局后再加载，以便按容器尺寸请求广告
                container.post {
                    // The timeout or a back press may already have closed the host before the
                    // first layout pass.
                    if (!active) return@post
                    // An exception thrown synchronously by SDK init or load ends the host instead
                    // of leaving an empty window.
                    try {
                        when (provider) {
                            "csj" -> loadCsj(app, placement, ms)
                            "umeng" -> loadUmeng(placement, ms)
                            "gdt" -> loadGdt(app, placement, ms)
                            else -> close()
                        }
                    } catch (e: Exception) {
                        close()
                    }
                }
                // Returning skips the finish below, so the activity stays open until close runs.
                return
            }
        }

        // 重建或未同意隐私：直接结束
        finish()
    }

    private fun loadUmeng(placementId: String, ms: Int) {
        // Automatic loading is turned off so only the explicit request below loads an ad.
        UMUnionSdk.setAdAutoLoadEnable(false)
        UMUnionSdk.init(applicationContext)
        UMUnionSdk.loadSplashAd(
            com.umeng.union.api.UMAdConfig.Builder().setSlotId(placementId).build(),
            object : UMUnionApi.AdLoadListener<UMSplashAD> {
                override fun onSuccess(adType: UMUnionApi.AdType?, ad: UMSplashAD?) {
                    ui {
                        // A null ad on success is handled like a failure.
                        if (ad == null) return@ui close()
                        ad.setAdEventListener(object : UMUnionApi.SplashAdListener {
                            override fun onExposed() { ui { present() } }
                            override fun onClicked(v: View?) { clicked = true }
                            override fun onDismissed() { ui { close() } }
                            override fun onError(code: Int, msg: String?) { ui { close() } }
                        })
                        // The ad is attached to the container here; the display cap starts only
                        // when onExposed calls present.
                        ad.show(container)
                    }
                }
                override fun onFailure(adType: UMUnionApi.AdType?, msg: String?) { ui { close() } }
            }, ms)
    }

    private fun loadGdt(app: String, placementId: String, ms: Int) {
        // 隐私设置：不读取设备标识、不采集应用安装状态
        GlobalSetting.setAgreePrivacyStrategy(true)
        GlobalSetting.setAgreeReadDeviceId(false)
        GlobalSetting.setAgreeReadAndroidId(false)
        GlobalSetting.setEnableCollectAppInstallStatus(false)
        GlobalSetting.setPersonalizedState(1)
        // fetchAdOnly 只加载不展示，加载完成后再自行 showAd(container)
        GDTAdSdk.initWithoutStart(applicationContext, app)
        // The ad is created only after start reports success; on failure the host closes.
        GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
            override fun onStartSuccess() {
                ui {
                    val listener = object : SplashADListener {
                        override fun onADDismissed() { ui { close() } }
                        override fun onNoAD(error: AdError) { ui { close() } }
                        override fun onADPresent() { ui { present() } }
                        override fun onADClicked() { clicked = true }
                        // Shows the ad fetched by the instance stored in gdt; if onDestroy has
                        // already cleared gdt, the null-checked call does nothing.
                        override fun onADLoaded(expireTime: Long) { ui { gdt?.showAd(container) } }
                        override fun onADExposure() {}
                        override fun onADTick(millisUntilFinished: Long) {}
                    }
                    // Kept in the field so onADLoaded can show it and onDestroy can release it; ms
                    // is passed as the SDK fetch timeout.
                    gdt = SplashAD(this@SplashAdActivity, placementId, listener, ms)
                    gdt?.fetchAdOnly()
                }
            }
            override fun onStartFailed(e: Exception) { ui { close() } }
        })
    }

    private fun loadCsj(app: String, placementId: String, ms: Int) {
        TTAdSdk.init(
            applicationContext,
            TTAdConfig.Builder()
                .appId(app).appName("AI体测助手").debug(false)
                .data("""[{"name":"personal_ads_type","value":"0"}]""")
                .useMediation(false).supportMultiProcess(false)
                .customController(object : TTCustomController() {
                    // SDK 读取的敏感数据一律拒绝
                    override fun isCanUseLocation() = false
                    override fun isCanUsePhoneState() = false
                    override fun isCanUseAndroidId() = false
                    override fun isCanUseWifiState() = false
                    override fun isCanUseWriteExternal() = false
                    override fun isCanUsePermissionRecordAudio() = false
                    override fun getDevOaid() = ""
                    override fun alist() = false  // 不获取安装列表
                    override fun userPrivacyConfig(): Map<String, Any> =
                        mutableMapOf("is_can_use_sensor" to false)
                })
                .build(),
        )
        TTAdSdk.start(object : TTAdSdk.Callback {
            // The slot is built inside ui because it reads the container's laid-out size.
            override fun success() {
                ui {
                    // 图片尺寸按像素、模板尺寸按 dp，均取容器大小
                    val dp = resources.displayMetrics.density
                    val slot = AdSlot.Builder()
                        .setCodeId(placementId)
                        .setImageAcceptedSize(container.width, container.height)
                        .setExpressViewAcceptedSize(
                            container.width / dp, container.height / dp,
                        )
                        .build()
                    TTAdSdk.getAdManager().createAdNative(this@SplashAdActivity).loadSplashAd(
                        slot,
                        object : TTAdNative.CSJSplashAdListener {
                            // Nothing is done on load; the ad is shown only once rendering
                            // succeeds.
                            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {}
                            override fun onSplashLoadFail(err: CSJAdError?) { ui { close() } }
                            override fun onSplashRenderFail(ad: CSJSplashAd?, err: CSJAdError?) {
                                ui { close() }
                            }
                            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                                ui {
                                    if (ad == null) return@ui close()
                                    // Stored so onDestroy can drop the reference.
                                    csj = ad
                                    ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                                        override fun onSplashAdShow(s: CSJSplashAd?) { ui { present() } }
                                        override fun onSplashAdClick(s: CSJSplashAd?) { clicked = true }
                                        override fun onSplashAdClose(s: CSJSplashAd?, type: Int) {
                                            ui { close() }
                                        }
                                    })
                                    // The display cap starts when onSplashAdShow calls present,
                                    // not here.
                                    ad.showSplashView(container)
                                }
                            }
                        },
                        ms,
                    )
                }
            }
            override fun fail(code: Int, msg: String?) { ui { close() } }
        })
    }

    // 离开前台即关停；若是点击广告离开，则回到本页时再关停
    override fun onStop() {
        super.onStop()
        // After a click the host stays alive while the ad's destination is in front, and onResume
        // closes it on return.
        if (!clicked) close()
    }

    override fun onResume() {
        super.onResume()
        // Coming back after a click ends the host.
        if (clicked) close()
    }

    // 返回键等同关停
    @Suppress("DEPRECATION")
    override fun onBackPressed() { close() }

    // 销毁时丢弃回调、移除广告 View 并释放广告引用
    override fun onDestroy() {
        // Marks the host closed without calling close, because the activity is already being
        // destroyed and finish is not needed.
        closed = true
        handler.removeCallbacksAndMessages(null)
        if (::container.isInitialized) container.removeAllViews()
        // Dropping both references lets the ad objects be released with this activity.
        gdt = null
        csj = null
        super.onDestroy()
    }
}
