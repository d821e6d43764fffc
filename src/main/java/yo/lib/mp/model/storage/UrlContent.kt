/*
 * Reads files from a folder given by a tree content URI. isDirectory tells such a URL from a plain
 * path, findFileInContentUrl scans the folder's direct children by display name, and UrlFile opens
 * a fresh stream from the content resolver each time stream is read.
 */
package yo.lib.mp.model.storage

import android.net.Uri
import android.provider.DocumentsContract
import appcore.ContextHolder
import java.io.FileNotFoundException
import java.io.InputStream

/** Files inside a storage-access-framework folder (a tree content URI). */
object UrlContent {
    class UrlFile(val uri: Uri) {
        val stream: InputStream?
            get() = ContextHolder.context.contentResolver.openInputStream(uri)
    }

    /**
     * A null URL or a plain file path gives false.
     */
    fun isDirectory(url: String?) = url != null && DocumentsContract.isTreeUri(Uri.parse(url))

    /** Throws FileNotFoundException when the folder has no file [name]. */
    fun openStreamForFileAtContentUrl(url: String, name: String) =
        findFileInContentUrl(Uri.parse(url), name) ?: throw FileNotFoundException("$name not in $url")

    fun findFileInContentUrl(uri: Uri, name: String): UrlFile? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        // Column 0 is the document id and column 1 the display name, in the order of columns; the
        // first exact name match wins, and subfolders are not searched.
        ContextHolder.context.contentResolver.query(children, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                if (c.getString(1) == name) return UrlFile(DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)))
            }
        }
        return null
    }
}
