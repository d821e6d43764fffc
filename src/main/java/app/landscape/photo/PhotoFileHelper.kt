/*
 * Opens files of one landscape from the single source the constructor picks: a content URL (a
 * directory or a zip stream), an asset folder, a zip file at localPath, or a plain directory.
 * readFile opens a stream through openStream and makes sure it supports mark and reset. It then
 * reads all the bytes and closes the stream. currentStream holds the open stream so closeStream
 * can release it, and currentFileName keeps the last name read for deleteFile. The constructor
 * turns file-not-found and I/O failures into RsError with ids "fileNotFound" and "error".
 */
package app.landscape.photo

import android.net.Uri
import appcore.ContextHolder
import ioutils.closeQuietly
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import errors.ErrorReporter
import rs.core.RsError
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent

class PhotoFileHelper(private val landscapeInfo: LandscapeInfo) {

    private var isContentUrl: Boolean = false
    private var isAssetsUrl: Boolean = false
    private var zipFile: ZipFile? = null
    private var directoryFile: File? = null

    /**
     * Sources are checked in order: content URL, then assets, then localPath. A path that is a
     * regular file is opened as a zip archive; anything else is kept as a directory without
     * checking that it exists.
     */
    init {
        try {
            if (LandscapeInfo.isContentUrl(landscapeInfo.id)) {
                isContentUrl = true

            } else if (LandscapeInfo.isAssetsUrl(landscapeInfo.id)) {
                isAssetsUrl = true

            } else {
                val localPath = checkNotNull(landscapeInfo.localPath)
                val file = File(localPath)

                if (file.isFile) {
                    if (!file.exists()) throw FileNotFoundException("File NOT found $localPath")
                    zipFile = ZipFile(file.absolutePath)
                } else {
                    directoryFile = file
                }
            }

        } catch (e: FileNotFoundException) {
            throw RsError("fileNotFound", e.message)

        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }

    /**
     * For a zip behind a content URL, entries are scanned one by one. The ZipInputStream is
     * returned positioned at the matching entry, so reads yield only that entry's data. When
     * nothing matches, the stream is closed and an IllegalStateException is thrown.
     */
    @Throws(IOException::class)
    private fun openStream(fileName: String): InputStream {
        val context = ContextHolder.context

        if (isContentUrl) {
            val contentUrl = landscapeInfo.id

            return if (UrlContent.isDirectory(contentUrl)) {
                val content = UrlContent.openStreamForFileAtContentUrl(contentUrl, fileName)
                // A stream of another type is reported as FileNotFoundException, which readFile
                // turns into a null result.
                content.stream as? InputStream ?: throw FileNotFoundException("Can't open file")
            } else {
                val inputStream = context.contentResolver.openInputStream(Uri.parse(contentUrl))
                val zis = ZipInputStream(inputStream)
                while (true) {
                    val ze = zis.nextEntry ?: break
                    if (ze.name == fileName) {
                        return zis
                    }
                }
                zis.close()
                ErrorReporter.putString("contentUrl", contentUrl)
                ErrorReporter.putString("fileName", fileName)
                throw IllegalStateException("should not reach this line, file not found")
            }
        } else if (this.isAssetsUrl) {
            val localAssetPath = "${landscapeInfo.localPath}/$fileName"
            return ContextHolder.context.assets.open(localAssetPath)

        } else if (zipFile != null) {
            // Example: fileName "a.jpg" must match an entry name exactly, including any folder
            // prefix inside the archive.
            val entry = zipFile?.getEntry(fileName)
                ?: throw IllegalStateException("zip entry not found")
            return zipFile?.getInputStream(entry)!!

        } else {
            val file = File(directoryFile, fileName)
            if (file.exists()) {
                return FileInputStream(file)
            } else {
                ErrorReporter.putString("fileName", fileName)
                throw FileNotFoundException("file not found")
            }
        }
    }

    /**
     * Rewinds to the mark when the stream allows it; otherwise closes the stream and opens a fresh
     * one for the same file.
     */
    private fun reopenStream(inputStream: InputStream, fileName: String): InputStream {
        return try {
            inputStream.reset()
            inputStream
        } catch (io: IOException) {
            inputStream.closeQuietly()
            openStream(fileName)
        }
    }

    private var currentStream: InputStream? = null
    private var currentFileName: String = ""

    fun closeStream() {
        currentStream.closeQuietly()
        currentStream = null
    }

    /**
     * Content, asset and zip sources report true without looking, so a missing entry only shows up
     * when the file is opened.
     */
    fun fileExists(fileName: String): Boolean {
        return if (isContentUrl || isAssetsUrl || zipFile != null) {
            true
        } else {
            val file = File(directoryFile, fileName)
            file.exists()
        }
    }

    /**
     * Returns null when opening raises FileNotFoundException. Argument and I/O errors while
     * opening become RsError "fileNotFound". The stream is closed and cleared after reading.
     */
    fun readFile(fileName: String): ByteArray? {
        currentFileName = fileName
        try {
            var inputStream = openStream(fileName)

            if (inputStream.markSupported().not()) {
                inputStream = BufferedInputStream(inputStream)
            }

            // The mark limit is the byte count available right now, and the reset comes right
            // after with nothing read in between.
            inputStream.mark(inputStream.available())

            currentStream = reopenStream(inputStream, fileName)
        } catch (fne: FileNotFoundException) {
            return null
        } catch (iae: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } catch (ioe: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }

        if (currentStream == null) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }

        val photoBytes = currentStream?.let { it.readBytes() }

        currentStream?.close()
        currentStream = null

        return photoBytes
    }

    /**
     * Does nothing for zip archives; otherwise deletes the file named in the last readFile call,
     * resolved against directoryFile.
     */
    fun deleteFile() {
        if (zipFile != null) return

        val file = File(directoryFile, currentFileName)
        if (file.exists()) {
            file.delete()
        }
    }
}
