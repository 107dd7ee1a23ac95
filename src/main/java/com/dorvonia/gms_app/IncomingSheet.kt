/*
 * Queues spreadsheet files that are opened or shared into the app and hands them to Flutter one at
 * a time over the "gms/incoming_sheet" channel. accept stores a copy of the intent, up to three at
 * once, and sends "available". Flutter then calls "take", which removes the oldest intent and
 * reads its file on a background thread. Every reply goes through success: a map with "name" and
 * "bytes", a map with an "error" message, or null when nothing is queued.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque

class IncomingSheet(private val activity: Activity, messenger: BinaryMessenger) {
    private val pending = ArrayDeque<Intent>()
    private val channel = MethodChannel(messenger, "gms/incoming_sheet").apply {
        setMethodCallHandler { call, result ->
            if (call.method != "take") { result.notImplemented(); return@setMethodCallHandler }
            // pollFirst returns null on an empty queue, which Flutter receives as a null result.
            val intent = pending.pollFirst()
            if (intent == null) { result.success(null); return@setMethodCallHandler }
            // File I/O runs off the main thread, and the reply is posted back to the UI thread,
            // where Flutter channel results are delivered.
            Thread {
                try {
                    val value = read(intent)
                    activity.runOnUiThread { result.success(value) }
                } catch (error: Exception) {
                    // Failures become an "error" map rather than result.error. A SecurityException
                    // gets a message asking the user to reopen the file from the chat app, and
                    // other errors use their own message, or an empty one if they have none.
                    val message = if (error is SecurityException) {
                        "文件读取权限已失效，请回到微信或QQ重新选择其他应用打开"
                    } else {
                        error.message ?: ""
                    }
                    activity.runOnUiThread { result.success(mapOf("error" to message)) }
                }
            }.start()
        }
    }

    fun accept(intent: Intent?) {
        // Null intents and actions other than VIEW or SEND are ignored.
        if (intent == null || intent.action !in listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) return
        if (pending.size >= 3) {
            Toast.makeText(activity, "请先完成已收到表格的导入", Toast.LENGTH_LONG).show()
            return
        }
        // Queues a copy, so later changes to the original intent don't affect the stored one.
        pending.addLast(Intent(intent))
        channel.invokeMethod("available", null)
    }

    private fun read(intent: Intent): Map<String, Any> {
        val uri = when {
            // SEND carries the file in EXTRA_STREAM, and VIEW carries it in data. If neither has
            // it, a clipData holding exactly one item is used, and more items count as no file.
            intent.action == Intent.ACTION_SEND -> @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> intent.data
        } ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
            ?: throw IllegalStateException("未收到表格文件，请下载聊天中的文件后选择其他应用打开")
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "请选择可授权读取的文件，再通过其他应用打开" }
        // Fallback name, used when the provider gives no DISPLAY_NAME.
        var displayName = uri.lastPathSegment.orEmpty()
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { displayName = cursor.getString(it) }
                    // An early size check, made only when the provider reports a size. The limit
                    // is 20 × 1024 × 1024 = 20,971,520 bytes.
                    cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { require(cursor.getLong(it) <= 20 * 1024 * 1024) { "表格文件不能超过20MB" } }
                }
            }
        // For example, "Scores.XLSX" gives "xlsx". A name with no dot yields the whole name, which
        // is rejected below.
        val format = displayName.substringAfterLast('.').lowercase()
        require(format in listOf("xlsx", "xls", "csv")) { "仅支持 Excel（xlsx、xls）和 CSV 表格" }
        val bytes = ByteArrayOutputStream()
        activity.contentResolver.openInputStream(uri)?.use {
            val chunk = ByteArray(64 * 1024)
            while (true) {
                val count = it.read(chunk)
                if (count < 0) break
                // Checked while streaming, because SIZE may be missing. The check comes before the
                // write, so the buffer never passes 20 MB.
                require(bytes.size() + count <= 20 * 1024 * 1024) { "表格文件不能超过20MB" }
                bytes.write(chunk, 0, count)
            }
        } ?: throw IllegalStateException("无法读取文件，请回到聊天重新下载后打开")
        require(bytes.size() > 0) { "表格文件为空" }
        // Removes any path part, leaving only the file name.
        return mapOf("name" to displayName.substringAfterLast('/'), "bytes" to bytes.toByteArray())
    }
}
