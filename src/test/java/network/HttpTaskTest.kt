package network

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import yo.lib.mp.model.server.Domain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task
import yo.lib.mp.model.server.ServerEnv
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HttpTaskTest {
    private var requestBody = ""
    /**
     * The server is created in the field initializer, so each test instance gets its own server,
     * and stop closes it after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requestBody = ex.requestBody.readBytes().decodeToString()
            val ok = !ex.requestURI.path.startsWith("/fail")
            val body = if (ok) "mask".toByteArray() else ByteArray(0)
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.responseHeaders.add("X-Task-ID", "t1")
            // A length of -1 tells HttpServer there is no body at all.
            ex.sendResponseHeaders(if (ok) 200 else 500, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Combines "localhost" with the chosen port. The tests use it both as a root domain and inside
     * plain URLs.
     */
    private val root = "localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun run(task: Task) {
        task.start()
        val until = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the task's other thread time to work between looper passes.
            Thread.sleep(5)
        }
    }

    @Test
    fun downloadFromTheConfiguredDomainGivesBodyToTheProcessor() {
        Domain.setRootDomain(root)
        // The URL is built from the configured protocol and root domain, so setting the root first
        // points the task at this server.
        val task = NetTaskFactory.createDownloadTask(ServerEnv.getProtocol() + "ml." + Domain.getRootDomain() + "/q")
        var received = ""
        task.setProcessor(object : DownloadProcessor() {
            override fun process(data: ByteArray) {
                received = data.decodeToString()
            }
        })
        run(task)
        assertTrue(task.isSuccess)
        assertEquals("mask", received)
        assertEquals("image/png", task.getContentType())
        assertEquals("t1", task.getResponseHeaders()?.get("X-Task-ID"))
    }

    @Test
    fun errorStatusFailsWithNetworkErrorAndRetryUsesTheNewUrl() {
        val task = NetTaskFactory.createUploadTask("http://$root/fail")
        task.userCanRetryAfterError = true
        run(task)
        assertEquals("network", task.error?.id)
        assertNull(task.getResponseBytes())
        // Because the user may retry, an error leaves the task running rather than finished.
        assertTrue(task.isRunning)
        task.setUrl("http://$root/ok")
        // The retry goes to the URL set just before it, so the second run succeeds.
        task.retry()
        run(task)
        assertTrue(task.isSuccess)
    }

    @Test
    fun uploadSendsAMultipartBody() {
        val task = NetTaskFactory.createUploadTask("http://$root/upload")
        task.formFields["k_blur"] = "1"
        task.formFields["file"] = UploadTask.FilePart("photo.jpg", "image/jpeg", "JPEG".toByteArray())
        run(task)
        assertTrue(task.isSuccess)
        assertEquals("mask", task.getResponseBytes()?.decodeToString())
        // Each form field becomes a multipart part, with CRLF between headers and content. The
        // file part also carries its filename and content type.
        assertTrue(requestBody.contains("name=\"k_blur\"\r\n\r\n1\r\n"))
        assertTrue(requestBody.contains("name=\"file\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG\r\n"))
    }
}
