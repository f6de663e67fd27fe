// Stand-in for the phone's external-storage documents provider (authority
// com.android.externalstorage.documents), which is part of the system on a phone and absent under
// Robolectric. It serves one local directory, [root], as the volume "primary": document ids are
// "primary:" and a path under root. A query of a tree's children URI answers the columns asked
// for, and opening a document's URI gives that file's bytes.
package com.android.externalstorage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class ExternalStorageProvider : ContentProvider() {

  override fun onCreate() = true

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor {
    val parentId = DocumentsContract.getDocumentId(uri)
    val columns = projection!!
    val cursor = MatrixCursor(columns)
    for (child in fileFor(parentId).listFiles().orEmpty().sortedBy { it.name }) {
      val values = mapOf(
        Document.COLUMN_DOCUMENT_ID to if (parentId.endsWith(':')) parentId + child.name else "$parentId/${child.name}",
        Document.COLUMN_DISPLAY_NAME to child.name,
        Document.COLUMN_SIZE to child.length(),
        Document.COLUMN_LAST_MODIFIED to child.lastModified(),
        Document.COLUMN_MIME_TYPE to if (child.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
      )
      cursor.addRow(columns.map { values[it] })
    }
    return cursor
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileFor(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

  private fun fileFor(documentId: String) = File(root, documentId.substringAfter(':'))

  companion object {
    const val AUTHORITY = "com.android.externalstorage.documents"

    /** The directory served as the volume "primary". */
    var root = File(".")

    /** The tree URI that the system picker gives for [folder], a folder under [root]. */
    fun treeUriFor(folder: File): Uri =
      DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + folder.relativeTo(root).path)
  }
}
