/*
 * Files live in one static map keyed by name: serve stores the bytes and returns the matching URI,
 * and both query and openFile look them up by the URI's last path segment. query answers the name
 * and size columns a receiving app reads, and openFile copies the bytes to a temporary file opened
 * read-only.
 */
package com.dorvonia.gms_app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** Serves files to the app through content://served.files/<name>, as another app's provider would. */
class ServedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // An unknown name gives a cursor with no rows rather than an error.
            files[uri.lastPathSegment]?.let { addRow(arrayOf(uri.lastPathSegment, it.size.toLong())) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // getValue throws NoSuchElementException for an unserved name, and the requested mode is
        // ignored because the file is always opened read-only.
        val file = File.createTempFile("served", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * The key type is nullable because Uri.lastPathSegment returns String?.
         */
        val files = mutableMapOf<String?, ByteArray>()

        fun serve(name: String, bytes: ByteArray): Uri {
            // Serving the same name again replaces its bytes.
            files[name] = bytes
            return Uri.parse("content://served.files/$name")
        }
    }
}
