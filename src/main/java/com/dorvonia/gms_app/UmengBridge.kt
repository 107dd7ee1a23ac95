/*
 * Exposes Umeng analytics and crash reporting to Flutter over the "gms/umeng" method channel,
 * gated on user consent. An "initialize" call configures the SDKs once per process and records the
 * key and the analytics and diagnostics choices in companion state. Later "event" and "error"
 * calls, and the resume and pause hooks, read that state. Those calls forward only when
 * initialization succeeded and the matching feature was chosen; otherwise they quietly succeed.
 * "restart" answers first, then starts TelemetryRestartActivity in a cleared task and passes it
 * the current process id.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.efs.sdk.base.UMAPMCustomController
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class UmengBridge(private val activity: Activity, messenger: BinaryMessenger) {
  /**
   * Companion state is per process and shared by every bridge instance, so a recreated activity
   * sees the earlier initialization and the SDKs are not configured twice.
   */
  companion object {
    private var initializedKey = ""
    private var initialized = false
    private var analytics = false
    private var diagnostics = false
  }

  init {
    MethodChannel(messenger, "gms/umeng").setMethodCallHandler { call, result ->
      try {
        when (call.method) {
          "initialize" -> {
            // Anything other than an explicit true throws, and the catch below turns that into the
            // generic "umeng" error.
            require(call.argument<Boolean>("consent") == true) { "需要用户授权" }
            val key = call.argument<String>("app_key").orEmpty()
            val channel = call.argument<String>("channel") ?: "official"
            // The key must be exactly 24 lowercase hex characters. A missing channel becomes
            // "official", and any channel must be 1 to 64 letters, digits, underscores or hyphens.
            require(Regex("[a-f0-9]{24}").matches(key)) { "AppKey无效" }
            require(Regex("[A-Za-z0-9_-]{1,64}").matches(channel)) { "渠道无效" }
            // A repeat call with the same key only reports the stored state; analytics and
            // diagnostics flags sent with that call are not applied.
            if (initialized) require(initializedKey == key) { "AppKey变更后请重启" }
            else {
              analytics = call.argument<Boolean>("analytics_enabled") == true
              diagnostics = call.argument<Boolean>("apm_enabled") == true
              // Passes when either feature is on, or when both are off but feature_consent is
              // true; in that last case the SDK is still initialized, with analytics disabled.
              require(analytics || diagnostics || call.argument<Boolean>("feature_consent") == true) { "未开启统计或诊断" }
              UMConfigure.setLogEnabled(false); UMConfigure.setEncryptEnabled(true); UMConfigure.enableImeiCollection(false); UMConfigure.enableImsiCollection(false); UMConfigure.enableIccidCollection(false); UMConfigure.enableWiFiMacCollection(false); UMConfigure.enableAplCollection(false); UMConfigure.enableInstallReferrerCollection(false); UMConfigure.enablePi(false); UMConfigure.enablePo(false)
              // Manual page mode means only the explicit onResume and onPause calls in this class
              // record page activity.
              MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL); MobclickAgent.setCatchUncaughtExceptions(false); if (!analytics) MobclickAgent.disable()
              UMCrash.setDebug(false); UMCrash.enableDumpAllStackTrace(false); UMCrash.enableLogBackup(false)
              // Keep the APM SDK from reading carrier, storage and user-operation data
              UMCrash.setCustomController(object : UMAPMCustomController() { override fun isCanUseRemainingStorageSpace() = false; override fun isCanUseNetworkOperator() = false; override fun isCanUseUserOperationRecord() = false })
              // Java, native and ANR logs follow the diagnostics flag; unexpected-exit logs and
              // every collector in the list are forced off.
              UMCrash.initConfig(Bundle().apply { putBoolean("enableJavaLog", diagnostics); putBoolean("enableNativeLog", diagnostics); putBoolean("enableUnexpLog", false); putBoolean("enableANRLog", diagnostics); listOf("enablePaLog", "enableLaunchLog", "enableMemLog", "enableNetLog", "enableH5PageLog", "enablePageLog", "enableCodeLog", "enablePowerLog", "enableFlutterLog", "enableMemLeakLog").forEach { putBoolean(it, false) } })
              UMConfigure.submitPolicyGrantResult(activity.applicationContext, true)
              UMConfigure.preInit(activity.applicationContext, key, channel)
              UMConfigure.init(activity.applicationContext, key, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
              // The flags are set only after init returns, so an exception anywhere above leaves
              // the bridge uninitialized and a later call can retry. onResume covers the activity
              // already in the foreground, which resume() skipped before.
              initializedKey = key; initialized = true; if (analytics) MobclickAgent.onResume(activity)
            }
            result.success(mapOf("initialized" to initialized, "analytics" to analytics, "apm" to diagnostics))
          }
          "event" -> {
            val name = call.argument<String>("name").orEmpty()
            // Names outside this fixed allowlist are dropped without an error.
            if (initialized && analytics && name in setOf("app_home", "app_tasks", "app_events", "app_profile", "open_feedback", "open_scores", "open_students", "standalone_home", "standalone_students", "standalone_tests", "standalone_analysis")) MobclickAgent.onEvent(activity.applicationContext, name)
            result.success(null)
          }
          "error" -> { if (initialized && diagnostics) UMCrash.generateCustomLog("type=${(call.argument<String>("type") ?: "Error").take(80)}\n${(call.argument<String>("stack") ?: "").take(6000)}", "flutter_dart"); result.success(null) }
          "restart" -> { result.success(null); activity.startActivity(Intent(activity, TelemetryRestartActivity::class.java).putExtra("old_pid", Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)) }
          else -> result.notImplemented()
        }
      } catch (error: Throwable) {
        // Every failure, including failed require checks, reaches Flutter as the same generic
        // error; the exception's own message is not passed on.
        result.error("umeng", "友盟服务暂不可用，体测功能不受影响", null)
      }
    }
  }

  /**
   * resume and pause do nothing until initialize has succeeded with analytics enabled.
   */
  fun resume() { if (initialized && analytics) MobclickAgent.onResume(activity) }
  fun pause() { if (initialized && analytics) MobclickAgent.onPause(activity) }
}
