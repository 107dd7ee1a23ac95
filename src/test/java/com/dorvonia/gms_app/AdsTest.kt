/*
 * Checks the splash ad path on the "gms/ads" channel from the Dart side: consent is stored per
 * provider, show does nothing without consent, and with consent it opens SplashAdActivity for a
 * result. The Dart reply to show arrives only after that activity's result reaches MainActivity,
 * and a second show in the same process gives null. Because a static flag in SplashAdBridge allows
 * one attempt per process, it is cleared by reflection before each test and before each provider
 * in the loop.
 */
package com.dorvonia.gms_app

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly started MainActivity.
     */
    private val dart = Dart()

    /** A splash ad is tried once per process; each test stands for a new process. */
    @Before
    fun newProcess() = SplashAdBridge::class.java.getDeclaredField("attempted").run { isAccessible = true; setBoolean(null, false) }

    @Test
    fun consentIsKeptPerProviderAndUnknownProvidersAreRefused() {
        dart.call("gms/ads", "setConsent", mapOf("provider" to "gdt", "allowed" to true))
        dart.call("gms/ads", "setConsent", mapOf("provider" to "csj", "allowed" to false))
        // Consent comes back as the strings "yes" and "no", not booleans.
        assertEquals("yes", dart.call("gms/ads", "consent", mapOf("provider" to "gdt")).value)
        assertEquals("no", dart.call("gms/ads", "consent", mapOf("provider" to "csj")).value)
        dart.call("gms/ads", "resetConsent", mapOf("provider" to "gdt"))
        // After resetConsent the answer is null, which is different from a stored "no".
        assertNull(dart.call("gms/ads", "consent", mapOf("provider" to "gdt")).value)
        // An unknown provider is answered as a channel error; only its message is checked.
        assertEquals("广告平台无效", dart.call("gms/ads", "consent", mapOf("provider" to "other")).message)
    }

    @Test
    fun withoutConsentNothingShows() {
        // Without consent, show succeeds with null instead of failing, and no activity is started.
        assertEquals(Dart.Reply(null), dart.call("gms/ads", "show", mapOf("provider" to "gdt", "appId" to "12345", "placementId" to "67890")))
        assertNull(shadowOf(dart.activity).nextStartedActivity)
    }

    @Test
    fun eachProviderShowsItsAdOnceAndTheActivityEnds() {
        for ((provider, app, place) in listOf(Triple("gdt", "12345", "67890"), Triple("csj", "12345", "67890"), Triple("umeng", "0123456789abcdef01234567", "splash_1"))) {
            newProcess()
            dart.call("gms/ads", "setConsent", mapOf("provider" to provider, "allowed" to true))
            // start rather than call, because the reply is held until the activity result arrives
            // and call would wait until it gave up.
            val show = dart.start("gms/ads", "show", mapOf("provider" to provider, "appId" to app, "placementId" to place))
            val started = shadowOf(dart.activity).nextStartedActivityForResult
            assertEquals(SplashAdActivity::class.java.name, started.intent.component!!.className)
            shadowOf(dart.activity).clearNextStartedActivities()
            val ad = Robolectric.buildActivity(SplashAdActivity::class.java, started.intent).setup().get()
            // Lets the work the ad activity posted to the main looper run before its container is
            // read.
            Dart.idle()
            val panel = ad.container.getChildAt(0) as TextView
            assertEquals("广告", panel.text)
            panel.performClick()
            assertTrue(provider, ad.clicked)
            // Advancing the main looper clock by five seconds is enough for the ad to close: the
            // activity is finishing and its container is emptied.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(provider, ad.isFinishing)
            assertEquals(0, ad.container.childCount)
            // The ad has ended, but Dart still has no reply because it waits for MainActivity's
            // onActivityResult.
            assertTrue(show.isEmpty())
            // Robolectric does not pass the result back by itself, so the test hands the ad's
            // result code to MainActivity, where splash.activityResult claims it.
            shadowOf(dart.activity).receiveResult(started.intent, shadowOf(ad).resultCode, null)
            assertEquals(listOf(Dart.Reply(null)), show)
            // The flag is now set, so a repeat show replies null and starts nothing.
            assertEquals(Dart.Reply(null), dart.call("gms/ads", "show", mapOf("provider" to provider, "appId" to app, "placementId" to place)))
            assertNull(shadowOf(dart.activity).nextStartedActivity)
        }
    }
}
