/*
 * Covers two ways spreadsheets enter the app. In the first, "gms/standalone" spreadsheet calls
 * load a bundled page into a WebView; the test records that WebView, runs the page's evaluated
 * script under node, and passes node's answer to the page's LocalResult interface, which completes
 * the Dart call. In the second, files are opened through intents backed by ServedFiles and queue
 * in IncomingSheet: Dart is told "available" and reads them in order with take, and a refused file
 * is queued as an error map.
 */
package com.dorvonia.gms_app

import android.content.Intent
import android.util.Base64
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SheetTest.LoadedWebViews::class])
class SheetTest {
    /** Keeps each WebView that loads a page, so the test can play its part. */
    @Implements(WebView::class)
    class LoadedWebViews : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            // realView is the WebView behind this shadow; each load is appended, so last() is
            // always the most recent page.
            loaded += realView as WebView
        }

        /**
         * The list is static and never cleared, which works because each test reads only the
         * newest entry.
         */
        companion object { val loaded = mutableListOf<WebView>() }
    }

    private val dart = Dart()

    /** Plays the WebView: the page finishes loading, its script runs under node, and its LocalResult call reaches the app. */
    private fun runPage(view: WebView) {
        val url = shadowOf(view).lastLoadedUrl
        assertEquals("file:///android_asset/standalone/sheet.html", url)
        // Robolectric loads no page, so onPageFinished is called by hand, and what the app
        // evaluates then is read back as lastEvaluatedJavascript.
        shadowOf(view).webViewClient.onPageFinished(view, url)
        // Needs node on the PATH and the working directory at the module root, where
        // src/test/js/page.js resolves.
        val node = ProcessBuilder("node", "src/test/js/page.js").start()
        node.outputStream.use { it.write(shadowOf(view).lastEvaluatedJavascript.toByteArray()) }
        // node's whole output is read as one JSON object whose method and value name the
        // LocalResult call to make with a single String argument.
        val answer = JSONObject(node.inputStream.reader().readText())
        val bridge = shadowOf(view).getJavascriptInterface("LocalResult")
        bridge.javaClass.getMethod(answer.getString("method"), String::class.java).invoke(bridge, answer.getString("value"))
    }

    @Test
    fun spreadsheetAnswersWhatThePageHandsToLocalResult() {
        val csv = "姓名,50米跑\n张三,8.1\n".toByteArray()
        val read = dart.start("gms/standalone", "spreadsheet", mapOf("action" to "read", "bytes" to csv, "format" to "csv"))
        runPage(LoadedWebViews.loaded.last())
        // Headers stay strings and 8.1 comes back as a JSON number.
        assertEquals("""[["姓名","50米跑"],["张三",8.1]]""", Dart.await(read).value)
        val write = dart.start("gms/standalone", "spreadsheet", mapOf("action" to "write", "rows" to """[["a",1]]""", "format" to "csv"))
        runPage(LoadedWebViews.loaded.last())
        assertEquals("\uFEFFa,1", String(Base64.decode(Dart.await(write).value as String, Base64.DEFAULT)).trim())
        // The bytes begin with a zip signature but stop after one more byte, so reading fails with
        // the error code "excel".
        val broken = dart.start("gms/standalone", "spreadsheet", mapOf("action" to "read", "bytes" to "PK\u0003\u0004x".toByteArray(), "format" to "xlsx"))
        runPage(LoadedWebViews.loaded.last())
        assertEquals("excel", Dart.await(broken).code)
    }

    private fun open(name: String, bytes: ByteArray, action: String = Intent.ACTION_VIEW) {
        val uri = ServedFiles.serve(name, bytes)
        val intent = Intent(action)
        if (action == Intent.ACTION_SEND) intent.putExtra(Intent.EXTRA_STREAM, uri) else intent.data = uri
        dart.controller.newIntent(intent)
    }

    @Test
    fun openedCsvReachesDartWithItsNameAndBytes() {
        Robolectric.setupContentProvider(ServedFiles::class.java, "served.files")
        open("scores.csv", "a,b\n".toByteArray())
        // Opening a file only sends "available" with null arguments; the name and bytes are
        // fetched with take.
        assertEquals(Triple("gms/incoming_sheet", "available", null), dart.sent.last())
        val taken = dart.call("gms/incoming_sheet", "take").value as Map<*, *>
        assertEquals("scores.csv", taken["name"])
        assertTrue((taken["bytes"] as ByteArray).contentEquals("a,b\n".toByteArray()))
        // A second take finds the queue empty and returns null.
        assertEquals(null, dart.call("gms/incoming_sheet", "take").value)
    }

    @Test
    fun wrongTypeEmptyFileAndFullQueueAreRefused() {
        Robolectric.setupContentProvider(ServedFiles::class.java, "served.files")
        open("notes.txt", "x".toByteArray(), Intent.ACTION_SEND)
        // Three entries are taken, including the refused text file and the empty file, so the
        // fourth open, b.csv, is turned away with a toast.
        open("empty.xlsx", ByteArray(0))
        open("a.csv", "1".toByteArray())
        open("b.csv", "2".toByteArray())
        assertEquals("请先完成已收到表格的导入", ShadowToast.getTextOfLatestToast())
        assertEquals(3, dart.sent.count { it.second == "available" })
        // Refused files come back from take as a success value holding an "error" key, not as a
        // channel error, in the order they were opened.
        assertEquals(mapOf("error" to "仅支持 Excel（xlsx、xls）和 CSV 表格"), dart.call("gms/incoming_sheet", "take").value)
        assertEquals(mapOf("error" to "表格文件为空"), dart.call("gms/incoming_sheet", "take").value)
        assertEquals("a.csv", (dart.call("gms/incoming_sheet", "take").value as Map<*, *>)["name"])
    }
}
