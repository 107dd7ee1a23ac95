/*
 * Runs an in-app update flow behind a Flutter method channel. "startUpdate" validates the update
 * metadata, then either enqueues the APK with DownloadManager or first launches
 * UpdateResolveActivity to obtain a link, whose reply arrives through activityResult. The download
 * id, version, size and hash are kept in SharedPreferences, so "updateStatus" and "installUpdate"
 * can use them in later calls, even after a restart. "installUpdate" checks the downloaded file
 * against those stored values and the installed package before opening the system installer. The
 * host must forward activity results to activityResult and call close when the page goes away, so
 * a pending resolve result is answered.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest

class AppUpdater(private val activity: Activity) {
    /**
     * Holds the values startUpdate validated; enqueue persists its version, size and hash next to
     * the download id.
     */
    private data class Download(val url: String, val hash: String, val version: Long, val size: Long)
    private val prefs = activity.getSharedPreferences("app-update", Context.MODE_PRIVATE)
    private val manager get() = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * At most one resolve is pending: the download plus the channel result that activityResult or
     * close must answer.
     */
    private var resolving: Pair<Download, MethodChannel.Result>? = null
    /**
     * Ties the startActivityForResult call in startUpdate to the check in activityResult.
     */
    private val resolveRequest = 8421
    @Suppress("DEPRECATION")
    private val flags get() = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    @Suppress("DEPRECATION")
    private fun code(p: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong()
    @Suppress("DEPRECATION")
    private fun signatures(p: PackageInfo): Set<String> {
        val values = if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners else p.signatures
        return values?.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }?.toSet() ?: emptySet()
    }

    /**
     * Same directory and name as setDestinationInExternalFilesDir in enqueue, so installUpdate
     * reads the file the download writes.
     */
    private fun file() = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "gms-update.apk")

    /**
     * Returns the DownloadManager id. Only three header names are accepted, each value at most
     * 16384 chars and without CR or LF, so a value cannot add extra header lines.
     */
    private fun enqueue(download: Download, url: String, headers: Map<String, String> = emptyMap()) = run {
        require(UpdateDownloadPolicy.https(url)) { "更新地址无效" }
        headers.forEach { (key, value) ->
            require(key in listOf("User-Agent", "Cookie", "Referer") && value.length <= 16384 && '\r' !in value && '\n' !in value) {
                "下载请求信息无效"
            }
        }
        // Removing the previous download and file keeps a single tracked download, so status and
        // install always refer to the newest one.
        val old = prefs.getLong("id", -1L)
        if (old >= 0) manager.remove(old)
        file().delete()
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("AI体测助手 版本更新")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "gms-update.apk")
            .setMimeType("application/vnd.android.package-archive")
        // Empty values are skipped, e.g. when the resolver returned no cookie.
        headers.forEach { (key, value) -> if (value.isNotEmpty()) request.addRequestHeader(key, value) }
        manager.enqueue(request).also {
            // Stored together after enqueue so the id always pairs with the expected version, size
            // and hash.
            prefs.edit().putLong("id", it).putLong("version", download.version).putLong("size", download.size).putString("hash", download.hash).apply()
        }
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere; returns true
     * for its own code even when nothing is pending.
     */
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != resolveRequest) return false
        val task = resolving ?: return true
        // Cleared before any check, so each pending result is answered exactly once, with success
        // or through the catch.
        resolving = null
        try {
            // A cancel or failure uses the resolver's "error" extra as the message when present.
            if (resultCode != Activity.RESULT_OK) throw IllegalArgumentException(data?.getStringExtra("error") ?: "网盘解析已取消，请重试或使用官方直链")
            val link = data?.getStringExtra("download_url").orEmpty()
            require(UpdateDownloadPolicy.https(link)) { "未取得有效的HTTPS下载地址" }
            val id = enqueue(task.first, link, mapOf(
                "User-Agent" to (data?.getStringExtra("agent").orEmpty()),
                "Cookie" to (data?.getStringExtra("cookie").orEmpty()),
                "Referer" to (data?.getStringExtra("referer").orEmpty())))
            task.second.success(id)
        } catch (error: Exception) {
            task.second.error("update_resolve", error.message, null)
        }
        return true
    }

    fun close() { resolving?.second?.error("update_resolve", "更新页面已关闭，请重新下载", null); resolving = null }

    /**
     * Exceptions thrown synchronously become an "update" error; installUpdate's worker thread
     * reports its own errors.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) = try {
        when (call.method) {
            "startUpdate" -> {
                val url = call.argument<String>("url").orEmpty()
                val expectedHash = call.argument<String>("sha256").orEmpty()
                val latest = call.argument<Number>("code")?.toLong() ?: 0L
                val downloadSize = call.argument<Number>("size")?.toLong() ?: 0L
                require(UpdateDownloadPolicy.direct(url)) { "官方备用更新地址无效" }
                // The hash must be exactly 64 lowercase hex chars and the size in 1 to 512 MiB
                // minus one byte; 536870912 is rejected.
                require(Regex("[a-f0-9]{64}").matches(expectedHash) && downloadSize > 0 && downloadSize < 512L * 1024 * 1024) { "更新信息无效" }
                val current = activity.packageManager.getPackageInfo(activity.packageName, flags)
                // A missing "code" becomes 0, which never exceeds a non-negative installed code,
                // so such a call is rejected here.
                require(latest > code(current)) { "已是最新版本" }
                // Checked before resolving is set, so a second call while one resolve is open
                // fails.
                require(resolving == null) { "正在解析，请稍候" }
                val download = Download(url, expectedHash, latest, downloadSize)
                val mode = call.argument<String>("download_mode") ?: "direct"
                require(mode in listOf("direct", "lanzou")) { "不支持的下载方式" }
                if (mode == "lanzou") {
                    val share = call.argument<String>("share_url").orEmpty()
                    require(UpdateDownloadPolicy.share(share)) { "蓝奏网盘分享地址无效" }
                    // Set before launching so activityResult can find it; reset if launching
                    // throws so later calls are not blocked.
                    resolving = download to result
                    try {
                        activity.startActivityForResult(Intent(activity, UpdateResolveActivity::class.java).putExtra("share_url", share), resolveRequest)
                    } catch (error: Exception) {
                        resolving = null; throw error
                    }
                } else result.success(enqueue(download, url))
            }
            "updateStatus" -> {
                val id = prefs.getLong("id", -1L)
                val item = mutableMapOf<String, Any>("status" to "none")
                // With no stored id, or a cursor with no row, the status stays "none".
                if (id >= 0) manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    if (cursor.moveToFirst()) {
                        item["status"] = when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                            DownloadManager.STATUS_SUCCESSFUL -> "ready"
                            DownloadManager.STATUS_FAILED -> "failed"
                            DownloadManager.STATUS_PAUSED -> "paused"
                            else -> "downloading"
                        }
                        item["code"] = prefs.getLong("version", 0L)
                        item["bytes"] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        item["total"] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    }
                }
                result.success(item)
            }
            "installUpdate" -> {
                // Size, SHA-256, package, version and signer are checked off the UI thread before the installer is opened.
                Thread {
                    try {
                        val apk = file()
                        // Checked first as a cheap test; the -1 default never equals a real file
                        // length.
                        require(apk.exists() && apk.length() == prefs.getLong("size", -1L)) { "安装包不完整，请重新下载" }
                        val digest = MessageDigest.getInstance("SHA-256")
                        apk.inputStream().use { input ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                digest.update(buffer, 0, count)
                            }
                        }
                        // Hashed in 64 KiB chunks and formatted as the same lowercase hex the
                        // startUpdate regex demands.
                        require(digest.digest().joinToString("") { "%02x".format(it) } == prefs.getString("hash", "")) { "安装包校验失败，请重新下载" }
                        val archive = activity.packageManager.getPackageArchiveInfo(apk.path, flags) ?: error("安装包无效")
                        val current = activity.packageManager.getPackageInfo(activity.packageName, flags)
                        // The archive must be this package, exactly the stored version, and newer
                        // than the installed one.
                        require(archive.packageName == activity.packageName &&
                                code(archive) == prefs.getLong("version", -1L) &&
                                code(archive) > code(current)) { "安装包版本不匹配" }
                        // The non-empty check stops two empty signer sets from comparing equal.
                        require(signatures(archive).isNotEmpty() &&
                                signatures(archive) == signatures(current)) { "安装包签名不匹配" }
                        // The installer and the channel result are both handled on the UI thread.
                        activity.runOnUiThread {
                            try {
                                // On API 26+ without permission to install packages, the settings
                                // page opens and "permission" is returned, so Dart can call
                                // installUpdate again after the grant.
                                if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                                    result.success("permission")
                                    return@runOnUiThread
                                }
                                // The authority is the package name plus ".updates"; the read-URI
                                // grant lets the installer open the app-private file.
                                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
                                activity.startActivity(Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                                result.success("installer")
                            } catch (error: Exception) {
                                result.error("update", error.message, null)
                            }
                        }
                    } catch (error: Exception) {
                        // Any failed check is reported on the UI thread, and the installer is not
                        // started.
                        activity.runOnUiThread { result.error("update", error.message, null) }
                    }
                }.start()
            }
            "versionInfo" -> activity.packageManager.getPackageInfo(activity.packageName, flags).let {
                // versionName may be null; the version code is the same Long used in update
                // checks.
                result.success(mapOf("name" to it.versionName, "code" to code(it)))
            }
            else -> result.notImplemented()
        }
    } catch (e: Exception) {
        result.error("update", e.message, null)
    }
}
