/*
 * Each input line is echoed, then handled as the first of four kinds it matches: a channel call, a
 * platform view to create, an activity result to deliver, or a file opened through an intent.
 * Calls are started without blocking and kept in start order. After each line the oldest pending
 * call gets up to five seconds, every call answered by then is printed and dropped, and traffic
 * from native code to Dart is printed as it is sent.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/**
 * Starts the app: MainActivity under Robolectric, with the Dart side played from a JSON-lines file
 * (-Dstart=FILE, examples/start.jsonl by default). Left out of the plain test run; run it by name.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    /**
     * JSONObject.NULL becomes null, arrays become lists, objects with "base64" or "file" become
     * bytes, checked in that order, other objects become maps, and strings, numbers and booleans
     * pass through unchanged.
     */
    private fun value(item: Any?): Any? = when (item) {
        JSONObject.NULL -> null
        is JSONArray -> List(item.length()) { value(item.get(it)) }
        is JSONObject -> when {
            item.has("base64") -> Base64.decode(item.getString("base64"), Base64.DEFAULT)
            item.has("file") -> File(item.getString("file")).readBytes()
            else -> item.keys().asSequence().associateWith { value(item.get(it)) }
        }
        else -> item
    }

    /**
     * Byte arrays are printed as their size and SHA-256, two lowercase hex digits per byte, so a
     * digest is 64 characters.
     */
    private fun show(item: Any?): String = when (item) {
        is ByteArray -> "${item.size} bytes, sha256 " + MessageDigest.getInstance("SHA-256").digest(item).joinToString("") { "%02x".format(it) }
        is Map<*, *> -> item.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> item.joinToString(", ", "[", "]") { show(it) }
        else -> item.toString()
    }

    /**
     * "Not implemented" is checked before an error code, and the value is printed only when
     * neither applies.
     */
    private fun show(reply: Dart.Reply) = when {
        !reply.implemented -> "not implemented"
        reply.code != null -> "error ${reply.code}: ${reply.message}"
        else -> show(reply.value)
    }

    @Test
    fun run() {
        Robolectric.setupContentProvider(ServedFiles::class.java, "served.files")
        val dart = Dart()
        dart.onSend = { channel, method, args -> println("  <- $channel $method ${show(args)}") }
        // Each entry pairs a "channel method" label with the list that fills when that call is
        // answered.
        val waiting = mutableListOf<Pair<String, MutableList<Dart.Reply>>>()
        fun report(wait: Long) {
            // Only the oldest pending call is waited on; runCatching swallows the "no reply"
            // error, so a call that never answers costs just the wait, and later calls are only
            // checked after the idle.
            waiting.firstOrNull()?.let { runCatching { Dart.await(it.second, wait) } }
            Dart.idle()
            // Prints and removes each call that has a reply; unanswered calls stay for later
            // rounds.
            waiting.removeAll { (name, replies) -> replies.firstOrNull()?.let { println("  $name -> ${show(it)}") } != null }
        }
        File(System.getProperty("start") ?: "examples/start.jsonl").readLines().filter { it.isNotBlank() }.forEach { line ->
            println("> $line")
            val item = JSONObject(line)
            // A line with none of the four keys is only echoed.
            when {
                item.has("channel") -> {
                    val name = item.getString("channel") + " " + item.getString("method")
                    waiting += name to dart.start(item.getString("channel"), item.getString("method"), value(item.opt("args")))
                }
                item.has("view") -> dart.activity.flutterEngine.platformViewsController.createView(item.getString("view"), item.getInt("id"), null)
                item.has("activityResult") -> {
                    val result = item.getJSONObject("activityResult")
                    val data = Intent()
                    // Every extra is put as a string, whatever its JSON type.
                    result.optJSONObject("extras")?.let { extras -> extras.keys().forEach { data.putExtra(it, extras.get(it).toString()) } }
                    // optString gives "" for an absent key, which leaves the intent without data
                    // and without grant flags.
                    result.optString("uri").takeIf { it.isNotEmpty() }?.let {
                        data.data = Uri.parse(it)
                        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    // Answers the next activity the app started for a result; the result code is
                    // RESULT_OK unless the line gives one.
                    val started = shadowOf(dart.activity).nextStartedActivityForResult
                    shadowOf(dart.activity).receiveResult(started.intent, result.optInt("resultCode", Activity.RESULT_OK), data)
                }
                item.has("intent") -> {
                    val spec = item.getJSONObject("intent")
                    val uri = ServedFiles.serve(spec.getString("name"), File(spec.getString("file")).readBytes())
                    val intent = Intent(spec.getString("action"))
                    // A SEND intent carries the URI in EXTRA_STREAM and any other action carries
                    // it as data, as SheetTest.open does.
                    if (intent.action == Intent.ACTION_SEND) intent.putExtra(Intent.EXTRA_STREAM, uri) else intent.data = uri
                    // newIntent goes through onNewIntent, so the file reaches IncomingSheet.
                    dart.controller.newIntent(intent)
                }
            }
            report(5_000)
        }
        // A zero wait only idles the looper once more, so whatever is still pending is then
        // printed as having no reply yet.
        report(0)
        waiting.forEach { println("  ${it.first} -> no reply yet") }
    }
}
