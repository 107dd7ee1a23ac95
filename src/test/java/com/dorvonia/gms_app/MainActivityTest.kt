/*
 * A smoke test that calls one harmless method on each of the thirteen channels MainActivity and
 * its bridges set up, requiring an implemented reply with no error code. It then checks through
 * the package manager that the activity's launch theme, the NormalTheme meta-data, the app icon
 * and the launch background resolve.
 */
package com.dorvonia.gms_app

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun everyChannelAnswers() {
        val dart = Dart()
        // Each dart.call waits up to 20 s, so a channel that never answers fails with "no reply"
        // instead of passing.
        listOf(
            Triple("gms/standalone", "read", null), Triple("gms/incoming_sheet", "take", null),
            Triple("gms/update", "versionInfo", null), Triple("gms/ads", "consent", mapOf("provider" to "gdt")),
            Triple("gms/umeng", "event", mapOf("name" to "app_home")), Triple("gms/share", "share", mapOf("consent" to false)),
            Triple("gms/jump_motion", "stop", null), Triple("gms/reach_vision", "close", null),
            Triple("gms/sprint_vision", "close", null), Triple("gms/ar_jump", "availability", mapOf("install" to false)),
            Triple("gms/speech", "stop", null), Triple("gms/race_gun", "stop", null), Triple("gms/lan_service", "stop", null)
        ).forEach { (channel, method, args) ->
            val reply = dart.call(channel, method, args)
            // Only that the method is implemented and has no error code is checked; the reply
            // value is ignored, and the message shows the reply when the check fails.
            assertTrue("$channel $method: $reply", reply.implemented && reply.code == null)
        }
        val info = dart.activity.packageManager.getActivityInfo(dart.activity.componentName, PackageManager.GET_META_DATA)
        // The activity starts under LaunchTheme, and the Flutter embedding switches to the
        // NormalTheme named in the meta-data.
        assertEquals(R.style.LaunchTheme, info.theme)
        assertEquals(R.style.NormalTheme, info.metaData.getInt("io.flutter.embedding.android.NormalTheme"))
        assertEquals(R.mipmap.ic_launcher, dart.activity.applicationInfo.icon)
        assertNotNull(dart.activity.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(dart.activity.getDrawable(R.drawable.launch_background))
    }
}
