/*
 * Checks the gms/update channel: version info, refusals of bad update data, and direct APK
 * downloads queued in DownloadManager and checked for size and SHA-256 before install. It also
 * covers the lanzou path, where UpdateResolveActivity opens the share page in a WebView. There,
 * the APK download the page starts is queued with the page's cookie, referrer and user agent. The
 * resolver's result is passed back to the main activity through Robolectric shadows.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val dart = Dart()
    /**
     * A well-formed 64-digit hex hash that matches neither file written below. This lets the size
     * check and the hash check be seen apart.
     */
    private val hash = "ab".repeat(32)
    /**
     * Update code 2 is above the packaged code 1, and size 4 is the byte count installUpdate
     * expects.
     */
    private fun update(vararg extra: Pair<String, Any>) = mapOf("url" to "https://dl.example.com/gms-2.apk", "sha256" to hash, "code" to 2, "size" to 4) + extra
    private val downloads get() = shadowOf(dart.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Test
    fun versionInfoAnswersThePackagedVersion() {
        assertEquals(mapOf("name" to "1.0.0", "code" to 1L), dart.call("gms/update", "versionInfo").value)
    }

    @Test
    fun directUpdateIsQueuedReportedAndCheckedBeforeInstall() {
        assertEquals(mapOf("status" to "none"), dart.call("gms/update", "updateStatus").value)
        // startUpdate answers the DownloadManager id, and the status reports the queued update's
        // code as a Long.
        val id = dart.call("gms/update", "startUpdate", update()).value as Long
        assertEquals("https://dl.example.com/gms-2.apk", shadowOf(downloads.getRequest(id)).uri.toString())
        val status = dart.call("gms/update", "updateStatus").value as Map<*, *>
        assertEquals(2L, status["code"])
        assertTrue(status["status"] in listOf("downloading", "paused", "ready", "failed"))
        val apk = File(dart.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "gms-update.apk")
        // Three bytes fall short of size 4 and are refused as incomplete. Four zero bytes have the
        // right size but not the stated hash.
        apk.writeBytes(ByteArray(3))
        assertEquals("安装包不完整，请重新下载", dart.call("gms/update", "installUpdate").message)
        apk.writeBytes(ByteArray(4))
        assertEquals("安装包校验失败，请重新下载", dart.call("gms/update", "installUpdate").message)
    }

    @Test
    fun olderVersionBadHashAndBadUrlsAreRefused() {
        // Code 1 equals the packaged version and is refused as already current. A direct url must
        // be https and end in .apk, and a lanzou share url on another host is refused.
        assertEquals("已是最新版本", dart.call("gms/update", "startUpdate", update("code" to 1)).message)
        assertEquals("更新信息无效", dart.call("gms/update", "startUpdate", update("sha256" to "xyz")).message)
        assertEquals("官方备用更新地址无效", dart.call("gms/update", "startUpdate", update("url" to "http://dl.example.com/a.apk")).message)
        assertEquals("官方备用更新地址无效", dart.call("gms/update", "startUpdate", update("url" to "https://dl.example.com/a.zip")).message)
        assertEquals("蓝奏网盘分享地址无效", dart.call("gms/update", "startUpdate", update("download_mode" to "lanzou", "share_url" to "https://example.com/s")).message)
    }

    private val share = "https://www.lanzoux.com/i8abc"

    /** Starts a lanzou update; answers the call's replies and the resolver activity it started. */
    private fun resolve(): Pair<List<Dart.Reply>, UpdateResolveActivity> {
        // The lanzou mode starts the resolver for a result, carrying the share url. The test
        // builds that activity from the same intent and checks that its WebView loaded the url.
        val replies = dart.start("gms/update", "startUpdate", update("download_mode" to "lanzou", "share_url" to share))
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(share, started.intent.getStringExtra("share_url"))
        val resolver = Robolectric.buildActivity(UpdateResolveActivity::class.java, started.intent).setup().get()
        assertEquals(share, shadowOf(browser(resolver)).lastLoadedUrl)
        return replies to resolver
    }

    private fun finish(replies: List<Dart.Reply>, resolver: Activity): Dart.Reply {
        assertTrue(resolver.isFinishing)
        // The resolver's own result code and intent are passed back as the main activity's result,
        // which completes the pending startUpdate reply.
        shadowOf(dart.activity).receiveResult(resolver.intent, shadowOf(resolver).resultCode, shadowOf(resolver).resultIntent)
        return Dart.await(replies)
    }

    private fun browser(resolver: Activity) = views(resolver.window.decorView).filterIsInstance<WebView>().single()
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun shareLinkDownloadIsQueuedWithItsHeaders() {
        val (replies, resolver) = resolve()
        val link = "https://cdn.lanzoux.com/file/gms.apk?t=1"
        CookieManager.getInstance().setCookie(link, "down_ip=1")
        // A text/html download of length 0 is not taken as the APK, so the resolver stays open.
        // The octet-stream attachment that follows is queued.
        shadowOf(browser(resolver)).downloadListener.onDownloadStart("https://cdn.lanzoux.com/file/page", "agent", "", "text/html", 0)
        assertFalse(resolver.isFinishing)
        shadowOf(browser(resolver)).downloadListener.onDownloadStart(link, "agent", "attachment; filename=gms.apk", "application/octet-stream", 4)
        val id = finish(replies, resolver).value as Long
        val request = shadowOf(downloads.getRequest(id))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(link, request.uri.toString())
        // The queued request carries the cookie set for the link and the share url as Referer. Its
        // User-Agent is the WebView's own, not the agent the listener was given.
        assertEquals("down_ip=1", headers["Cookie"])
        assertEquals(share, headers["Referer"])
        assertEquals(browser(resolver).settings.userAgentString, headers["User-Agent"])
    }

    @Test
    fun cancelAndTimeoutAreReported() {
        val (cancelled, first) = resolve()
        views(first.window.decorView).filterIsInstance<Button>().single().performClick()
        assertEquals("已取消网盘解析", finish(cancelled, first).message)
        val (late, second) = resolve()
        // Three idle minutes on the main looper pass the resolver's time limit, which ends it with
        // the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("解析超时，可重试或改用官方直链", finish(late, second).message)
    }

    @Test
    fun badShareLinkEndsTheResolver() {
        // Started directly with a share url that is not on the lanzou host, the resolver finishes
        // at once and puts the error in its result intent.
        val resolver = Robolectric.buildActivity(UpdateResolveActivity::class.java,
            android.content.Intent().putExtra("share_url", "https://example.com/x")).setup().get()
        assertTrue(resolver.isFinishing)
        assertEquals("网盘分享地址无效", shadowOf(resolver).resultIntent.getStringExtra("error"))
    }
}
