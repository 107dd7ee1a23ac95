/*
 * Checks the gms/umeng and gms/share channels under Robolectric. Initialization needs consent, a
 * well-formed key, and analytics or APM turned on. Events go out only with analytics, restart
 * relaunches the app through a relay activity, and share hands a link to WeChat or QQ and reports
 * how that ended. Log lines under the umeng tag are read as what the SDK sent.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.dorvonia.gms_app.wxapi.WXEntryActivity
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UmengTest {
    private val dart = Dart()
    private val key = "0123456789abcdef01234567"

    /** The bridge and the analytics SDK keep their state for the process; each test stands for a new process. */
    @Before
    fun newProcess() {
        // The bridge keeps these in static fields, so each test resets them by reflection;
        // otherwise one test's initialization would carry over into the next.
        mapOf("initializedKey" to "", "initialized" to false, "analytics" to false, "diagnostics" to false).forEach { (name, value) ->
            UmengBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // The analytics agent's own disabled flag is cleared the same way.
        MobclickAgent::class.java.getDeclaredField("disabled").apply { isAccessible = true }.set(MobclickAgent, false)
    }

    private fun initialize(vararg args: Pair<String, Any>) =
        dart.call("gms/umeng", "initialize", mapOf("consent" to true, "app_key" to key) + args)

    private fun logged() = ShadowLog.getLogsForTag("umeng").map { it.msg }

    @Test
    fun eventsGoOutOnlyWhenAllowed() {
        // Each refusal answers code umeng: no consent, a short key, and a call that turns on
        // neither analytics nor APM. Once the bridge is initialized with one key, a different key
        // is refused too.
        assertEquals("umeng", initialize("consent" to false, "analytics_enabled" to true).code)
        assertEquals("umeng", initialize("app_key" to "short", "analytics_enabled" to true).code)
        assertEquals("umeng", initialize().code)
        assertEquals(mapOf("initialized" to true, "analytics" to true, "apm" to false), initialize("analytics_enabled" to true).value)
        assertEquals("umeng", initialize("app_key" to "f".repeat(24), "analytics_enabled" to true).code)
        // After initialization app_home is logged as an event, while the test expects the name
        // anything to leave no log line.
        dart.call("gms/umeng", "event", mapOf("name" to "app_home"))
        dart.call("gms/umeng", "event", mapOf("name" to "anything"))
        assertTrue(logged().contains("event app_home"))
        assertTrue(logged().none { it.contains("anything") })
    }

    @Test
    fun analyticsOffSendsNoEventsButApmKeepsErrors() {
        // With only APM on, events are dropped, but a Dart error still goes out, logged as
        // flutter_dart with its type and then its stack on the next line.
        assertEquals(mapOf("initialized" to true, "analytics" to false, "apm" to true), initialize("apm_enabled" to true).value)
        dart.call("gms/umeng", "event", mapOf("name" to "app_home"))
        dart.call("gms/umeng", "error", mapOf("type" to "StateError", "stack" to "main.dart:1"))
        assertTrue(logged().none { it.startsWith("event") })
        assertTrue(logged().contains("flutter_dart type=StateError\nmain.dart:1"))
    }

    @Test
    fun restartReopensTheApp() {
        // restart starts TelemetryRestartActivity, which on setup starts MainActivity and finishes
        // itself.
        dart.call("gms/umeng", "restart")
        val restart = shadowOf(dart.activity).nextStartedActivity
        assertEquals(TelemetryRestartActivity::class.java.name, restart.component!!.className)
        val activity = Robolectric.buildActivity(TelemetryRestartActivity::class.java, restart).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private fun share(vararg args: Pair<String, Any>) = dart.start("gms/share", "share",
        mapOf("consent" to true, "platform" to "wechat", "appId" to "wx0123456789abcdef", "url" to "https://example.com/report") + args)

    @Test
    fun shareAnswersAsThePlatformAppDoes() {
        assertEquals("not_installed", Dart.await(share()).value)
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        val sent = share()
        // The first share still waits for its result, so a second one is refused with code busy.
        assertEquals("busy", Dart.await(share()).code)
        val send = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals("com.tencent.mm", send.intent.`package`)
        assertEquals("https://example.com/report", send.intent.getStringExtra(Intent.EXTRA_TEXT))
        // RESULT_OK from the WeChat activity completes the first share with sent; RESULT_CANCELED
        // below gives cancelled.
        shadowOf(dart.activity).receiveResult(send.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(Dart.Reply("sent")), sent)
        val cancelled = share("platform" to "qq", "appId" to "100000000")
        shadowOf(dart.activity).receiveResult(shadowOf(dart.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(Dart.Reply("cancelled")), cancelled)
        // A short WeChat appId, an http url and a QQ appId other than the one used above each
        // answer unavailable.
        assertEquals("unavailable", Dart.await(share("appId" to "wx01")).value)
        assertEquals("unavailable", Dart.await(share("url" to "http://example.com/report")).value)
        assertEquals("unavailable", Dart.await(share("platform" to "qq", "appId" to "200000000")).value)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
    }
}
