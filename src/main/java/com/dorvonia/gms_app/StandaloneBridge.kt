/*
 * Connects the Flutter channel "gms/standalone" to on-device storage, folder backups, password
 * encryption, file sharing and spreadsheet processing. Most calls run on one background thread.
 * They work against a SQLite database that keeps the live JSON document as ordered text chunks
 * next to at most ten snapshot copies, and the reply is posted back on the UI thread. A revision
 * counter stored in the database makes each commit state the revision it read, so a client holding
 * stale data cannot overwrite newer data. Choosing a directory goes through an activity result, so
 * the host activity must pass its results to activityResult, and spreadsheet work runs in an
 * offline WebView that answers through a JavaScript interface or a 30-second timeout.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class StandaloneBridge(private val activity: Activity, messenger: BinaryMessenger) {
    /**
     * A single thread runs every database task in turn, so the transactions of two channel calls
     * never interleave.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val channel = MethodChannel(messenger, "gms/standalone")
    private val prefs = activity.getSharedPreferences("standalone", Activity.MODE_PRIVATE)
    /**
     * Holds the reply of a pending chooseDirectory call until activityResult answers it; while it
     * is non-null, a second request gets a "busy" error.
     */
    private var directoryResult: MethodChannel.Result? = null
    /**
     * Opened on first use, which happens on the worker thread. If setup throws, the handle is
     * closed and the error rethrown, so the lazy value stays unset and the next access tries
     * again.
     */
    private val db: SQLiteDatabase by lazy {
        val file = activity.getDatabasePath("standalone_v1.db")
        file.parentFile?.mkdirs()
        val database = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            try {
                database.enableWriteAheadLogging()
            } catch (_: SQLiteException) {
                database.disableWriteAheadLogging()
            } catch (_: IllegalStateException) {
                database.disableWriteAheadLogging()
            }
            database.rawQuery("PRAGMA busy_timeout=5000", null).use(Cursor::moveToFirst)
            // The owner is "live" or "snapshot:<id>", and n gives the order in which read joins
            // the chunks back together.
            database.execSQL("CREATE TABLE IF NOT EXISTS chunks(owner TEXT,n INTEGER,value TEXT,PRIMARY KEY(owner,n))")
            database.execSQL("CREATE TABLE IF NOT EXISTS snapshots(id TEXT PRIMARY KEY,label TEXT,at TEXT)")
            database.execSQL("CREATE TABLE IF NOT EXISTS revision(id INTEGER PRIMARY KEY,value INTEGER)")
            // Seeds revision 0 once; on later opens OR IGNORE keeps the counter that is already
            // there.
            database.execSQL("INSERT OR IGNORE INTO revision VALUES(1,0)")
            database
        } catch (error: Exception) {
            database.close()
            throw error
        }
    }

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method == "spreadsheet") return@setMethodCallHandler spreadsheet(call, result)
            if (call.method == "chooseDirectory") {
                if (directoryResult != null) return@setMethodCallHandler result.error("busy", "请先完成目录选择", null)
                directoryResult = result
                try {
                    // Request code 704 must match the check in activityResult, which is where the
                    // reply stored above gets answered.
                    activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 704)
                } catch (error: Exception) {
                    directoryResult = null
                    result.error("directory", error.message, null)
                }
                return@setMethodCallHandler
            }
            // Any failure here, including a missing argument hitting !!, becomes one "standalone"
            // error on the UI thread.
            worker.execute {
                try {
                    val value: Any? = when (call.method) {
                    "read" -> mapOf(
                        "json" to read("live"),
                        "revision" to revision(),
                        "directory" to (prefs.getString("directory", null) != null)
                    )
                    "encrypt" -> encrypt(call.argument<String>("text")!!, call.argument<String>("password")!!)
                    "decrypt" -> decrypt(call.argument<String>("text")!!, call.argument<String>("password")!!)
                    "commit" -> {
                        val json = call.argument<String>("json") ?: error("数据为空")
                        require(json.length <= 50_000_000) { "本地数据过大，请分学年备份" }
                        db.beginTransaction()
                        try {
                            // The client sends back the revision it last read. For example, read
                            // returns 5 and a commit with 5 passes, writes, and returns 6; a
                            // second commit still carrying 5 then fails and the transaction rolls
                            // back.
                            require(revision() == call.argument<Number>("revision")!!.toInt()) { "数据已改变，请重新打开单机版" }
                            // The snapshot is taken before the overwrite, so it keeps the previous
                            // live data. No snapshot is made when live is empty.
                            call.argument<String>("snapshot")?.takeIf { read("live") != null }?.let { snapshot(it) }
                            write("live", json)
                            db.execSQL("UPDATE revision SET value=value+1 WHERE id=1")
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                        revision()
                    }
                    "snapshots" -> db.rawQuery("SELECT id,label,at FROM snapshots ORDER BY at DESC", null).use { cursor ->
                        val rows = mutableListOf<Map<String, String>>()
                        while (cursor.moveToNext()) rows.add(mapOf("id" to cursor.getString(0), "label" to cursor.getString(1), "at" to cursor.getString(2)))
                        rows
                    }
                    "snapshotRead" -> read("snapshot:" + call.argument<Any>("id"))
                    "forgetDirectory" -> { prefs.edit().remove("directory").apply(); true }
                    "autoBackup" -> {
                        val treeText = prefs.getString("directory", null) ?: error("未选择备份目录")
                        val tree = Uri.parse(treeText)
                        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                        val fileName = safeName(call.argument<String>("name")!!)
                        val created = DocumentsContract.createDocument(activity.contentResolver, parent, "application/json", fileName) ?: error("无法创建备份文件")
                        try {
                            activity.contentResolver.openOutputStream(created, "w")!!.use { it.write(call.argument<ByteArray>("bytes")!!) }
                        } catch (error: Exception) {
                            // A failed write deletes the partly written document, so a broken file
                            // does not take one of the ten kept places.
                            DocumentsContract.deleteDocument(activity.contentResolver, created)
                            throw error
                        }
                        // Keep only the ten newest automatic backups in the chosen directory.
                        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                        val entries = mutableListOf<Pair<String, String>>()
                        activity.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                            while (cursor.moveToNext()) {
                                val name = cursor.getString(1)
                                // Only files with this prefix and a .json suffix are counted;
                                // other files in the folder are left alone.
                                if (name.startsWith("体质健康自动备份_") && name.endsWith(".json")) entries.add(name to cursor.getString(0))
                            }
                        }
                        // "Newest" is decided by descending display name, so this holds only if
                        // the names sort by time. With twelve matching files, the two that sort
                        // lowest are deleted, and a failed delete is ignored.
                        entries.sortedByDescending { it.first }.drop(10).forEach {
                            try { DocumentsContract.deleteDocument(activity.contentResolver, DocumentsContract.buildDocumentUriUsingTree(tree, it.second)) } catch (_: Exception) {}
                        }
                        true
                    }
                    "verifiedBackup" -> {
                        db.beginTransaction()
                        try {
                            // The same revision check as commit, so the backup matches the data
                            // the user previewed.
                            require(revision() == call.argument<Number>("revision")!!.toInt()) { "数据已变化，请重新预览" }
                            val live = read("live") ?: error("没有可备份的数据")
                            val id = snapshot(call.argument<String>("reason") ?: "成绩导入前完整备份")
                            // Checks the copy against live before committing; any failure rolls
                            // back the new snapshot as well.
                            require(read("snapshot:$id") == live) { "备份校验失败，已停止导入" }
                            db.setTransactionSuccessful()
                            id
                        } finally {
                            db.endTransaction()
                        }.also { require(read("snapshot:$it") == read("live")) { "备份落盘校验失败" } }
                    }
                    "share" -> {
                        val name = safeName(call.argument<String>("name")!!)
                        val sharedDirectory = File(activity.cacheDir, "standalone-share")
                        sharedDirectory.mkdirs()
                        // Deletes shared files older than 7 × 24 × 60 × 60,000 ms = 604,800,000
                        // ms, so the cache directory does not keep growing.
                        sharedDirectory.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 7L * 24L * 60L * 60_000L }?.forEach(File::delete)
                        val file = File(sharedDirectory, name)
                        file.writeBytes(call.argument<ByteArray>("bytes")!!)
                        // getUriForFile throws unless this authority names a FileProvider that
                        // covers this cache folder.
                        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".updates", file)
                        activity.runOnUiThread {
                            try {
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = call.argument<String>("mime") ?: "application/octet-stream"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // Putting the uri in clipData as well lets the read grant
                                    // reach the app the user picks.
                                    clipData = ClipData.newRawUri(name, uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                activity.startActivity(Intent.createChooser(send, "保存或分享至微信、QQ"))
                                result.success(true)
                            } catch (error: Exception) { result.error("share", error.message, null) }
                        }
                        // The reply is sent from the UI block above, so the generic success below
                        // is skipped.
                        return@execute
                    }
                    else -> error("不支持的本地操作")
                    }
                    activity.runOnUiThread { result.success(value) }
                } catch (error: Exception) {
                    activity.runOnUiThread { result.error("standalone", error.message ?: "本地操作失败", null) }
                }
            }
        }
    }

    private fun safeName(value: String): String {
        // Rejects path separators and names of 160 or more characters, so a file cannot land
        // outside the target folder; the name is otherwise returned unchanged.
        require(!value.contains('/') && !value.contains('\\') && value.length < 160)
        return value
    }

    /**
     * Relies on the row with id 1 that the database setup seeds.
     */
    private fun revision(): Int = db.rawQuery("SELECT value FROM revision WHERE id=1", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Returns null when the owner has no rows. Since write stores no chunk for an empty string, an
     * empty value also reads back as null.
     */
    private fun read(owner: String): String? = db.rawQuery("SELECT value FROM chunks WHERE owner=? ORDER BY n", arrayOf(owner)).use { cursor ->
        if (!cursor.moveToFirst()) return null
        val builder = StringBuilder()
        do {
            builder.append(cursor.getString(0))
        } while (cursor.moveToNext())
        return builder.toString()
    }

    // Stores the text in rows of at most 32000 chars without splitting a surrogate pair.
    private fun write(owner: String, value: String) {
        // Old chunks are deleted first so that a shorter new value leaves no stale chunks with
        // higher n.
        db.delete("chunks", "owner=?", arrayOf(owner))
        var part = 0
        var start = 0
        while (start < value.length) {
            var end = minOf(start + 32_000, value.length)
            // For example, 70,000 chars give chunks [0,32000), [32000,64000) and [64000,70000). If
            // char 31,999 is a high surrogate, the first chunk ends at 31,999 and the whole pair
            // moves to the next chunk.
            if (end < value.length && Character.isHighSurrogate(value[end - 1])) end -= 1
            db.execSQL("INSERT INTO chunks VALUES(?,?,?)", arrayOf(owner, part++, value.substring(start, end)))
            start = end
        }
    }

    // Copies the live data into a new snapshot and drops all but the ten newest snapshots.
    private fun snapshot(label: String): String {
        val id = UUID.randomUUID().toString()
        // A fixed-width UTC timestamp with milliseconds sorts as text in time order, which the
        // ORDER BY at DESC queries rely on.
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        db.execSQL("INSERT INTO snapshots VALUES(?,?,?)", arrayOf(id, label, timestamp))
        // Copies the live chunks inside SQL, so the document is never loaded into memory for a
        // snapshot.
        db.execSQL("INSERT INTO chunks SELECT ?,n,value FROM chunks WHERE owner='live'", arrayOf("snapshot:$id"))
        val old = mutableListOf<String>()
        // LIMIT -1 OFFSET 10 selects every snapshot after the ten newest; their chunks and rows
        // are then deleted.
        db.rawQuery("SELECT id FROM snapshots ORDER BY at DESC LIMIT -1 OFFSET 10", null).use { while (it.moveToNext()) old.add(it.getString(0)) }
        old.forEach { db.delete("chunks", "owner=?", arrayOf("snapshot:$it")); db.delete("snapshots", "id=?", arrayOf(it)) }
        return id
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes so the activity can handle them elsewhere.
        if (requestCode != 704) return false
        val pending = directoryResult
        directoryResult = null
        val uri = data?.data
        try {
            if (resultCode == Activity.RESULT_OK && uri != null) {
                // Persists only the read and write grants the picker actually gave. If the grant
                // cannot be persisted, the catch reports the error to the caller.
                val granted = data!!.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                activity.contentResolver.takePersistableUriPermission(uri, granted)
                prefs.edit().putString("directory", uri.toString()).apply()
                pending?.success(true)
            } else {
                pending?.success(false)
            }
        } catch (error: Exception) {
            pending?.error("directory", error.message, null)
        }
        return true
    }

    private fun key(password: String, salt: ByteArray, algorithm: String = "PBKDF2WithHmacSHA256"): SecretKey {
        // Stretches the password with 120,000 PBKDF2 rounds into 256 bits, used as an AES-256 key.
        // Passwords under 8 characters are rejected.
        require(password.length >= 8) { "备份密码至少8位" }
        val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
        val secret = SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded
        return SecretKeySpec(secret, "AES")
    }

    private fun encrypt(text: String, password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // HmacSHA256 PBKDF2 is only present from API 26. The chosen name is stored as "kdf" so
        // decrypt derives the same key.
        val algorithm = if (Build.VERSION.SDK_INT >= 26) "PBKDF2WithHmacSHA256" else "PBKDF2WithHmacSHA1"
        // Without explicit parameters, GCM init makes a random IV, which is read back through
        // cipher.iv. doFinal appends the authentication tag to the ciphertext.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt, algorithm))
        return JSONObject().put("format", "gms-standalone-encrypted").put("version", 1).put("kdf", algorithm)
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)).toString()
    }

    private fun decrypt(text: String, password: String): String {
        val value = JSONObject(text)
        require(value.getString("format") == "gms-standalone-encrypted" && value.getInt("version") == 1)
        // Files without a kdf field are read as HmacSHA256.
        val algorithm = value.optString("kdf", "PBKDF2WithHmacSHA256")
        require(algorithm in listOf("PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA1"))
        val salt = Base64.decode(value.getString("salt"), Base64.NO_WRAP)
        val iv = Base64.decode(value.getString("iv"), Base64.NO_WRAP)
        require(salt.size == 16 && iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong password or altered data makes doFinal fail the GCM tag check, and that reaches
        // the caller as an error.
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt, algorithm), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(Base64.decode(value.getString("data"), Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun spreadsheet(call: MethodCall, result: MethodChannel.Result) {
        val view = WebView(activity)
        var done = false
        val timer = Handler(Looper.getMainLooper())
        // The done flag lets only the first of success, fail or timeout reply and destroy the
        // view. The work runs on the UI thread because JavaScript interface calls arrive on
        // another thread.
        fun finish(success: String?, failure: String?) = activity.runOnUiThread {
            if (done) return@runOnUiThread
            done = true
            timer.removeCallbacksAndMessages(null)
            view.destroy()
            if (failure != null) result.error("excel", failure, null) else result.success(success)
        }
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = true
        // Blocking network loads and refusing every navigation keep the page offline and on the
        // bundled asset.
        view.settings.blockNetworkLoads = true
        view.addJavascriptInterface(object {
            @JavascriptInterface fun success(value: String) = finish(value, null)
            @JavascriptInterface fun fail(value: String) = finish(null, value)
        }, "LocalResult")
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView, url: String) {
                // Builds the page input: the action, the optional file as Base64, rows as a JSON
                // string defaulting to "[]", and the format defaulting to "xlsx".
                val input = JSONObject().put("action", call.argument<Any>("action"))
                call.argument<ByteArray>("bytes")?.let { input.put("bytes", Base64.encodeToString(it, Base64.NO_WRAP)) }
                input.put("rows", call.argument<String>("rows") ?: "[]").put("format", call.argument<String>("format") ?: "xlsx")
                // The JSON text is placed straight into the script as an object literal argument
                // to work.
                webView.evaluateJavascript("work($input)", null)
            }
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean = true
        }
        // If the page never reports back, the call fails after 30,000 ms.
        timer.postDelayed({ finish(null, "表格处理超时，请缩小文件后重试") }, 30_000)
        view.loadUrl("file:///android_asset/standalone/sheet.html")
    }
}
