/*
 * Runs HTTP requests as tasks. send() makes the blocking request on the worker thread and posts
 * the outcome to the task's thread controller, where done() or errorFinish() ends the task.
 * Subclasses choose the method, write the request in writeRequest() and handle the body in
 * process(), both on the worker. DownloadTask, UploadTask and PostTask differ only in those hooks,
 * and NetTaskFactory builds them.
 */
package network

import platform.Threads
import rs.core.RsError
import rs.core.task.Task
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

/**
 * One HTTP request by HttpURLConnection on the worker thread; the result is posted back to the
 * task's thread. HTTP >= 400 or an IOException fails it with RsError("network"); retry() re-sends
 * to the current url. Hosts under ".localhost" go to this machine (RFC 6761).
 */
abstract class HttpTask(private var url: String) : Task() {
    private var responseBytes: ByteArray? = null
    private var contentType: String? = null
    private var responseHeaders: Map<String, String>? = null

    fun setUrl(url: String) {
        this.url = url
    }

    fun getResponseBytes(): ByteArray? = responseBytes
    fun getContentType(): String? = contentType
    fun getResponseHeaders(): Map<String, String>? = responseHeaders

    protected open val method = "GET"

    /** Sets headers and writes the request body; runs on the worker. */
    protected open fun writeRequest(c: HttpURLConnection) {}

    /** Handles a successful body on the worker; a throw fails the task. */
    protected open fun process(bytes: ByteArray) {}

    override fun doStart() = send()

    override fun doRetry(manual: Boolean) = send()

    private fun send() {
        // The url is read once here, so a setUrl() during a request only affects the next retry.
        val target = url
        Threads.getWorkerThread().post {
            if (isFinished) return@post
            val error = try {
                request(target)
            } catch (e: IOException) {
                RsError("network", e.message, target)
            } catch (e: Exception) {
                RsError("error", e.message, target)
            }
            threadController.post {
                // Checked again on the task's thread, because the task may have finished while the
                // request ran.
                if (isFinished) return@post
                if (error == null) done() else errorFinish(error)
            }
        }
    }

    private fun request(target: String): RsError? {
        var u = URL(target)
        // Only the host is replaced; the protocol, the port and the path with its query (getFile)
        // stay.
        if (u.host.endsWith(".localhost")) u = URL(u.protocol, "127.0.0.1", u.port, u.file)
        val c = u.openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.requestMethod = method
            writeRequest(c)
            val code = c.responseCode
            contentType = c.contentType
            // Header names compare case-insensitively. Repeated values are joined with commas, and
            // the status line, whose key is null, is left out.
            responseHeaders = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).also { m ->
                c.headerFields.forEach { (k, v) -> if (k != null) m[k] = v.joinToString(",") }
            }
            if (code >= 400) {
                c.errorStream?.close()
                // Cleared so that a failed retry does not leave the previous body behind.
                responseBytes = null
                return RsError("network", "HTTP $code", target)
            }
            val bytes = c.inputStream.use { it.readBytes() }
            // process() runs before responseBytes is set, so if it throws, the task fails and the
            // bytes are not kept.
            process(bytes)
            responseBytes = bytes
            return null
        } finally {
            c.disconnect()
        }
    }
}

/** GET; the body goes to the processor on the worker. */
open class DownloadTask(url: String) : HttpTask(url) {
    private var processor: DownloadProcessor? = null

    fun setProcessor(p: DownloadProcessor) {
        processor = p
    }

    override fun process(bytes: ByteArray) {
        processor?.process(bytes)
    }
}

abstract class DownloadProcessor {
    abstract fun process(data: ByteArray)
}

/** Multipart POST of formFields (String values or FileParts). */
class UploadTask(url: String) : HttpTask(url) {
    class FilePart(val name: String, val mimeType: String, val bytes: ByteArray)

    val formFields: MutableMap<String, Any> = LinkedHashMap()

    override val method = "POST"

    override fun writeRequest(c: HttpURLConnection) {
        val boundary = "----part" + System.nanoTime()
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Each field is written as its own part. A FilePart adds a filename and its Content-Type
        // and writes its raw bytes; any other value is written as toString() bytes. The closing
        // boundary ends with two dashes.
        c.outputStream.use { out ->
            for ((key, value) in formFields) {
                val head = StringBuilder("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"")
                if (value is FilePart) head.append("; filename=\"${value.name}\"\r\nContent-Type: ${value.mimeType}")
                out.write(head.append("\r\n\r\n").toString().toByteArray())
                out.write(if (value is FilePart) value.bytes else value.toString().toByteArray())
                out.write("\r\n".toByteArray())
            }
            out.write("--$boundary--\r\n".toByteArray())
        }
    }
}

/** POST of a text body; the response is ignored. */
class PostTask(url: String, private val body: String) : HttpTask(url) {
    override val method = "POST"

    override fun writeRequest(c: HttpURLConnection) {
        c.doOutput = true
        // Kotlin's toByteArray() encodes the body as UTF-8.
        c.outputStream.use { it.write(body.toByteArray()) }
    }
}

object NetTaskFactory {
    fun createUploadTask(url: String) = UploadTask(url)
    fun createDownloadTask(url: String) = DownloadTask(url)
    fun createPostTask(url: String, body: String): Task = PostTask(url, body)
}
