/*
 * Shares an https web link to WeChat or QQ through the Umeng share SDK for a "gms/share" method
 * channel call. Only one share can be in flight at a time. The caller's Result is parked in
 * pending until the SDK listener, a two-minute timeout or dispose settles it through finish, which
 * clears both the timer and pending. started records that platform setup has run, so
 * activityResult and dispose touch UMShareAPI only after it has been used.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tencent.tauth.Tencent
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class UmengShareBridge(private val activity: Activity, messenger: BinaryMessenger) {
  /**
   * This main-looper handler holds only the timeout, and finish removes all of its callbacks.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var pending: MethodChannel.Result? = null
  private var started = false

  init {
    MethodChannel(messenger, "gms/share").setMethodCallHandler { call, result ->
      if (call.method != "share") { result.notImplemented(); return@setMethodCallHandler }
      // A second call while one is pending gets "busy" instead of replacing the parked Result.
      if (pending != null) { result.error("busy", "正在分享", null); return@setMethodCallHandler }
      // Failed checks throw and end as "unavailable"; if the Result was already parked, finish
      // delivers that status, so the caller is answered only once.
      try {
        require(call.argument<Boolean>("consent") == true)
        val platform = call.argument<String>("platform").orEmpty()
        val appId = call.argument<String>("appId").orEmpty()
        val url = call.argument<String>("url").orEmpty()
        // A missing url becomes an empty string, parses with no scheme and fails here.
        require(Uri.parse(url).scheme == "https")
        val media = when (platform) {
          "wechat" -> {
            // A WeChat app id must be "wx" followed by 16 hex digits.
            require(Regex("wx[a-fA-F0-9]{16}").matches(appId))
            PlatformConfig.setWeixin(appId, "")
            PlatformConfig.setWXFileProvider("${activity.packageName}.fileprovider")
            SHARE_MEDIA.WEIXIN
          }
          "qq" -> {
            require(Regex("[0-9]{5,20}").matches(appId))
            // For appId "12345", the manifest meta-data must hold "qq12345".
            val resolved = activity.packageManager.getApplicationInfo(activity.packageName, android.content.pm.PackageManager.GET_META_DATA)
            // The QQ app id is baked into the manifest, so it must match the packaged value
            require(resolved.metaData.getString("gms.qqShareAppId") == "qq$appId") { "QQ App ID更新后需要重新打包" }
            Tencent.setIsPermissionGranted(true)
            PlatformConfig.setQQZone(appId, appId)
            PlatformConfig.setQQFileProvider("${activity.packageName}.fileprovider")
            SHARE_MEDIA.QQ
          }
          else -> throw IllegalArgumentException()
        }
        // This is set before the install check, so a configured platform counts as started even
        // when its app is missing.
        started = true
        // A missing app is reported as a normal result rather than an error, and nothing is
        // parked.
        if (!UMShareAPI.get(activity).isInstall(activity, media)) { result.success("not_installed"); return@setMethodCallHandler }
        pending = result
        // 120000 ms is two minutes; if no listener callback arrives by then, the caller gets
        // "timeout".
        handler.postDelayed({ finish("timeout") }, 120000)
        ShareAction(activity).setPlatform(media)
          .withMedia(UMWeb(url).apply {
            setTitle(call.argument<String>("title") ?: "AI体测助手")
            setDescription(call.argument<String>("description") ?: "体质健康测试")
            setThumb(UMImage(activity, R.mipmap.ic_launcher))
          })
          .setCallback(object : UMShareListener {
            override fun onStart(share_media: SHARE_MEDIA?) {}
            // Each outcome maps to one status. Once pending is cleared, finish sends nothing, so a
            // callback that arrives after the timeout goes nowhere.
            override fun onResult(share_media: SHARE_MEDIA) { finish("sent") }
            override fun onCancel(share_media: SHARE_MEDIA) { finish("cancelled") }
            override fun onError(share_media: SHARE_MEDIA, throwable: Throwable) { finish("failed") }
          }).share()
      } catch (_: Throwable) { if (pending != null) finish("unavailable") else result.success("unavailable") }
    }
  }

  /**
   * With no pending Result this only clears the handler, so repeated calls send nothing further.
   */
  private fun finish(status: String) { handler.removeCallbacksAndMessages(null); pending?.success(status); pending = null }
  fun activityResult(request: Int, result: Int, data: Intent?) { if (started) UMShareAPI.get(activity).onActivityResult(request, result, data) }
  /**
   * Settles any outstanding share as "cancelled" before releasing the SDK.
   */
  fun dispose() { finish("cancelled"); if (started) UMShareAPI.get(activity).release() }
}
