/*
 * Stand-in for Umeng share (com.umeng.socialize), whose WeChat and QQ SDKs can't run here. The
 * platform's app is asked for through the package manager; a share starts an ACTION_SEND of title
 * and link to that app for a result, and that result comes back to the listener.
 */
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

object PlatformConfig {
    val ids = mutableMapOf<String, String>()

    @JvmStatic fun setWeixin(appId: String, secret: String) { ids["weixin"] = appId; ids["weixinSecret"] = secret }
    @JvmStatic fun setWXFileProvider(authority: String) { ids["weixinFileProvider"] = authority }
    @JvmStatic fun setQQZone(appId: String, key: String) { ids["qq"] = appId; ids["qqKey"] = key }
    @JvmStatic fun setQQFileProvider(authority: String) { ids["qqFileProvider"] = authority }
}

interface UMShareListener {
    fun onStart(share_media: SHARE_MEDIA?)
    fun onResult(share_media: SHARE_MEDIA)
    fun onError(share_media: SHARE_MEDIA, throwable: Throwable)
    fun onCancel(share_media: SHARE_MEDIA)
}

class UMShareAPI private constructor() {
    private var waiting: Pair<SHARE_MEDIA, UMShareListener>? = null

    fun isInstall(activity: Activity, media: SHARE_MEDIA) = try {
        activity.packageManager.getPackageInfo(PACKAGES.getValue(media), 0); true
    } catch (_: PackageManager.NameNotFoundException) { false }

    internal fun start(activity: Activity, media: SHARE_MEDIA, web: UMWeb, listener: UMShareListener) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(PACKAGES.getValue(media))
            .putExtra(Intent.EXTRA_SUBJECT, web.fields["title"] as String?).putExtra(Intent.EXTRA_TEXT, web.url)
        waiting = media to listener
        activity.startActivityForResult(send, REQUEST)
        listener.onStart(media)
    }

    /**
     * Only RESULT_OK leads to onResult, and any other result leads to onCancel, so onError is
     * never called here; Umeng reports platform failures through onError.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST) return
        val (media, listener) = waiting ?: return
        waiting = null
        if (resultCode == Activity.RESULT_OK) listener.onResult(media) else listener.onCancel(media)
    }

    fun release() { waiting = null }

    companion object {
        const val REQUEST = 3117
        private val PACKAGES = mapOf(SHARE_MEDIA.WEIXIN to "com.tencent.mm", SHARE_MEDIA.QQ to "com.tencent.mobileqq")
        private val instance = UMShareAPI()
        @JvmStatic fun get(context: Context) = instance
    }
}

class ShareAction(private val activity: Activity) {
    private var media: SHARE_MEDIA? = null
    private var web: UMWeb? = null
    private var listener: UMShareListener? = null

    fun setPlatform(value: SHARE_MEDIA) = apply { media = value }
    fun withMedia(value: UMWeb) = apply { web = value }
    fun setCallback(value: UMShareListener) = apply { listener = value }
    /**
     * Here an unset platform, media or callback throws, and only the UMWeb's title and url are
     * sent, without its description or thumbnail.
     */
    fun share() = UMShareAPI.get(activity).start(activity, media!!, web!!, listener!!)
}
