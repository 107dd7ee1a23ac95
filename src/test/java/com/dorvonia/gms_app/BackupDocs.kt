package com.dorvonia.gms_app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

/**
 * Answers the documents protocol (create, delete, list children, open) over one folder, standing
 * where the host's storage provider would be. Robolectric hands queries on only in their pre-O form,
 * which DocumentsProvider refuses, so this is a plain provider.
 */
class BackupDocs : ContentProvider() {
    private fun file(uri: Uri) = File(folder, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION") val uri = extras!!.getParcelable<Uri>("uri")!!
        return Bundle().apply {
            when (method) {
                "android:createDocument" -> {
                    val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
                    File(folder, name).createNewFile()
                    putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name))
                }
                "android:deleteDocument" -> file(uri).delete()
            }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            folder.list()!!.forEach { addRow(arrayOf(it, it)) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "backup.docs"
        const val ROOT = "root"
        lateinit var folder: File

        /** Registers the provider as the host does, over a new empty folder. */
        fun register() {
            folder = Files.createTempDirectory("backup").toFile()
            Robolectric.setupContentProvider(BackupDocs::class.java, AUTHORITY)
        }
    }
}
