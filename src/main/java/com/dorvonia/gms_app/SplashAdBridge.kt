/*
 * Connects the Flutter method channel "gms/ads" to stored ad consent for each provider and to a
 * splash ad screen that is tried at most once. A call opens a provider's privacy page in a
 * browser, reads, sets or clears a consent, or starts SplashAdActivity for a result. The reply to
 * "show" is held in pending until the host forwards the result to activityResult or calls dispose.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SplashAdBridge(private val activity: Activity, messenger: BinaryMessenger) {
    // The splash ad is attempted at most once per process.
    companion object { const val REQUEST = 705; private var attempted = false }
    /**
     * Consent is stored as "yes" or "no" under the provider name, and a missing key makes the
     * consent call return null.
     */
    private val prefs = activity.getSharedPreferences("splash_privacy", Activity.MODE_PRIVATE)
    private var pending: MethodChannel.Result? = null
    init {
        MethodChannel(messenger, "gms/ads").setMethodCallHandler { call, result ->
            val provider = call.argument<String>("provider") ?: ""
            if (call.method == "privacyPolicy") {
                // This branch runs before the provider check, so an unknown or missing provider
                // gets the default page.
                val url = when (provider) {
                    "umeng" -> "https://www.umeng.com/page/policy"
                    "gdt" -> "https://public.gdtimg.com/adnet-web/static/agreement/ylh_sdk_privacy_statement.html"
                    else -> "https://www.csjplatform.com/privacy/partner"
                }
                try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); result.success(null) }
                catch (_: Exception) { result.error("browser", "请在浏览器查看广告平台隐私政策", null) }
                return@setMethodCallHandler
            }
            // A missing provider has become "" and fails here like any other unknown name.
            if (provider !in listOf("gdt", "csj", "umeng")) { result.error("provider", "广告平台无效", null); return@setMethodCallHandler }
            when (call.method) {
                "consent" -> result.success(prefs.getString(provider, null))
                "setConsent" -> { prefs.edit().putString(provider, if (call.argument<Boolean>("allowed") == true) "yes" else "no").commit(); result.success(null) }
                "resetConsent" -> { prefs.edit().remove(provider).commit(); result.success(null) }
                "show" -> {
                    val app = call.argument<String>("appId").orEmpty()
                    val place = call.argument<String>("placementId").orEmpty()
                    // "show" answers null without launching when a try was already made, consent
                    // isn't "yes", or an id fails its pattern. For umeng the app id must be 24
                    // lowercase hex characters, and for other providers both ids must be 5 to 30
                    // digits.
                    if (attempted || prefs.getString(provider, null) != "yes" || !Regex(if (provider == "umeng") "[a-f0-9]{24}" else "[0-9]{5,30}").matches(app) || !Regex(if (provider == "umeng") "[A-Za-z0-9_-]{1,64}" else "[0-9]{5,30}").matches(place)) { result.success(null); return@setMethodCallHandler }
                    // The flag is set before the launch, so a launch that throws still uses up the
                    // one try.
                    attempted = true; pending = result
                    try {
                        val intent = Intent(activity, SplashAdActivity::class.java)
                            .putExtra("provider", provider)
                            .putExtra("app", app)
                            .putExtra("placement", place)
                            .putExtra("timeout", (call.argument<Int>("timeout") ?: 3000).coerceIn(1500, 5000))
                        activity.startActivityForResult(intent, REQUEST)
                    } catch (_: Exception) { pending = null; result.success(null) }
                }
                else -> result.notImplemented()
            }
        }
    }
    /**
     * This returns true only for REQUEST, so the host can route other request codes elsewhere, and
     * clearing pending stops a second reply.
     */
    fun activityResult(request: Int): Boolean { if (request != REQUEST) return false; pending?.success(null); pending = null; return true }
    fun dispose() { pending?.success(null); pending = null }
}
