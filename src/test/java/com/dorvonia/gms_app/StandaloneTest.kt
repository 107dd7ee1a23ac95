/*
 * Drives the gms/standalone channel through a Dart helper and checks each reply's value, code or
 * message. It covers commits guarded by a revision number, reads, ten rotating snapshots of
 * replaced data, verified backups, password encryption, automatic backups into a picked folder,
 * and sharing. Robolectric shadows record the intents the activity starts, and the tests hand
 * results back to the activity themselves.
 */
package com.dorvonia.gms_app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneTest {
    private val dart = Dart()
    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = dart.call("gms/standalone", method, args)
    /**
     * The snapshot label is built from the json being committed, so a snapshot can be matched to
     * the commit that made it.
     */
    private fun commit(json: String, revision: Int) = call("commit", mapOf("json" to json, "revision" to revision, "snapshot" to "before $json"))

    @Test
    fun commitThenReadOutlivesTheActivity() {
        // Revision 0 commits and answers 1. A second Dart helper then reads the same json and
        // revision, so the data outlives the first activity.
        assertEquals(1, commit("""{"a":1}""", 0).value)
        val read = Dart().call("gms/standalone", "read", emptyMap<String, Any>()).value as Map<*, *>
        assertEquals("""{"a":1}""", read["json"])
        assertEquals(1, read["revision"])
    }

    @Test
    fun staleRevisionIsRefusedAndChangesNothing() {
        commit("one", 0)
        // After the first commit the revision is 1, so revision 0 is stale. The commit is refused
        // and the store still holds "one" at revision 1.
        val stale = commit("two", 0)
        assertEquals("standalone", stale.code)
        assertEquals("数据已改变，请重新打开单机版", stale.message)
        assertEquals(mapOf("json" to "one", "revision" to 1, "directory" to false), call("read").value)
    }

    @Test
    fun snapshotsKeepTheTenNewest() {
        // Twelve commits make twelve snapshots, and only the ten newest stay, newest first. The
        // newest is labelled for the commit of "data 11" yet holds "data 10", the data that commit
        // replaced. The sleep keeps the snapshot times apart.
        repeat(12) { commit("data $it", it); Thread.sleep(2) }
        val snapshots = call("snapshots").value as List<*>
        assertEquals(10, snapshots.size)
        val newest = snapshots.first() as Map<*, *>
        assertEquals("before data 11", newest["label"])
        assertEquals("data 10", call("snapshotRead", mapOf("id" to newest["id"])).value)
    }

    @Test
    fun verifiedBackupCopiesLiveDataOrRefusesAStaleRevision() {
        commit("live", 0)
        val id = call("verifiedBackup", mapOf("revision" to 1)).value
        assertEquals("live", call("snapshotRead", mapOf("id" to id)).value)
        assertEquals("数据已变化，请重新预览", call("verifiedBackup", mapOf("revision" to 0)).message)
    }

    @Test
    fun encryptThenDecryptNeedsTheRightLongPassword() {
        // The sealed text opens only with the same password. Another eight-digit password fails
        // with code standalone, and seven characters fall short of the eight required.
        val sealed = call("encrypt", mapOf("text" to "成绩", "password" to "12345678")).value
        assertEquals("成绩", call("decrypt", mapOf("text" to sealed, "password" to "12345678")).value)
        assertEquals("standalone", call("decrypt", mapOf("text" to sealed, "password" to "87654321")).code)
        assertEquals("备份密码至少8位", call("encrypt", mapOf("text" to "x", "password" to "1234567")).message)
    }

    @Test
    fun chosenFolderKeepsTenAutomaticBackups() {
        assertEquals("未选择备份目录", call("autoBackup", mapOf("name" to "a.json", "bytes" to ByteArray(1))).message)
        BackupDocs.register()
        // chooseDirectory answers only after the folder picker returns. Handing back the
        // BackupDocs tree URI with read and write grants completes it with true and marks the
        // folder as chosen.
        val chooser = dart.start("gms/standalone", "chooseDirectory")
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(BackupDocs.AUTHORITY, BackupDocs.ROOT)
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        assertEquals(true, Dart.await(chooser).value)
        assertEquals(true, (call("read").value as Map<*, *>)["directory"])
        // Days 10 to 21 make twelve backups, and only the ten newest, days 12 to 21, stay in the
        // folder.
        for (day in 10..21) assertEquals(Dart.Reply(true), call("autoBackup", mapOf("name" to "体质健康自动备份_$day.json", "bytes" to "{}".toByteArray())))
        val kept = BackupDocs.folder.list()!!.sorted()
        assertEquals((12..21).map { "体质健康自动备份_$it.json" }, kept)
        assertEquals("{}", java.io.File(BackupDocs.folder, kept.last()).readText())
    }

    @Test
    fun shareOffersAnUpdatesProviderUriInAChooser() {
        assertEquals(true, call("share", mapOf("name" to "scores.json", "bytes" to "{}".toByteArray(), "mime" to "application/json")).value)
        val chooser = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertNotNull(uri)
        assertEquals("com.dorvonia.gms_app.updates", uri!!.authority)
        assertEquals("{}", dart.activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
