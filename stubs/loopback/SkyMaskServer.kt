// Stand-in for the sky-mask inference server, for tests and runs only: a small HTTP server on
// 127.0.0.1 with an ephemeral port. It takes the photo upload, answers the status polls and serves a
// mask computed from the photo (sky = the bright top of each column). start() points yo.lib.mp.model.server.Domain at it
// ("localhost:<port>", so that "ml.<domain>" reaches it too).
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import yo.lib.mp.model.server.Domain

class SkyMaskServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val masks = HashMap<String, ByteArray>()
    private val polls = HashMap<String, Int>()
    /** Status answers before the mask is served. */
    var pollsBeforeReady = 1
    /** When set, every upload ends in a "failed" status with this error code. */
    var failWith: String? = null
    /** Requests served (method and path), for tests that check what was asked. */
    val requests = ArrayList<String>()

    init {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start(): SkyMaskServer {
        server.start()
        Domain.setRootDomain("localhost:${server.address.port}")
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add("${ex.requestMethod} $path")
        val parts = path.removePrefix("/q_sky_mask").trim('/').split('/').filter { it.isNotEmpty() }
        when {
            parts.isEmpty() && ex.requestMethod == "POST" -> {
                val id = "t${masks.size + 1}"
                masks[id] = computeMask(photoOf(ex.requestBody.readBytes()))
                polls[id] = 0
                ex.responseHeaders.add("X-Task-ID", id)
                ex.responseHeaders.add("X-File-ID", "f$id")
                status(ex, id, if (failWith != null) "failed" else "processing")
            }
            parts.size == 2 && masks.containsKey(parts[0]) -> {
                val id = parts[0]
                val n = polls.getValue(id) + 1
                polls[id] = n
                if (n <= pollsBeforeReady) status(ex, id, "processing") else send(ex, "image/png", masks.getValue(id))
            }
            parts.size == 3 && parts[2] == "done" -> send(ex, "text/plain", ByteArray(0))
            else -> {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
    }

    private fun status(ex: HttpExchange, id: String, status: String) {
        val error = if (status == "failed") ",\"error_code\":\"$failWith\"" else ""
        send(ex, "application/json", "{\"task_id\":\"$id\",\"file_id\":\"f$id\",\"status\":\"$status\",\"processing_time\":200$error}".toByteArray())
    }

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** The bytes of the multipart part named "file". */
    private fun photoOf(body: ByteArray): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val boundary = text.substringBefore("\r\n")
        val part = text.split(boundary).first { it.contains("name=\"file\"") }
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        /** A grey PNG of the photo's size: 0 (sky) down each column while it stays bright, 255 (land) below. */
        fun computeMask(photo: ByteArray): ByteArray {
            val image = ImageIO.read(ByteArrayInputStream(photo))
            val mask = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
            for (x in 0 until image.width) {
                var sky = true
                for (y in 0 until image.height) {
                    val rgb = image.getRGB(x, y)
                    val luma = ((rgb shr 16 and 0xff) * 3 + (rgb shr 8 and 0xff) * 6 + (rgb and 0xff)) / 10
                    sky = sky && luma > 150
                    mask.raster.setSample(x, y, 0, if (sky) 0 else 255)
                }
            }
            return ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray()
        }
    }
}
