/*
 * Drives SkyMaskInferenceServerTask against a local SkyMaskServer with a synthetic two-tone photo.
 * It checks both the result and the exact request sequence: upload, status polls and the final
 * done report, which is sent even when the server reports a failure. Each test instance starts its
 * own server, and @After stops it.
 */
package yo.lib.mp.model.server.ml

import android.os.Looper
import loopback.SkyMaskServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Sky (bright) above row 4, land (dark) below, as a JPEG. */
fun skyPhoto(): ByteArray {
    val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
    // Rows 0 to 3 get the bright colour and rows 4 to 7 the dark one, so the mask sampled at row 1
    // and at row 6 must differ.
    for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, if (y < 4) 0xe0f0ff else 0x203010)
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** Runs the main looper (and with it the task's waits) until [done] or 60 s of real time. */
fun runUntil(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 60000
    // Unlike ModelTests.waitFor, this returns quietly on timeout and leaves the failure to the
    // test's assertions. idleFor advances the looper clock by 50 ms per pass, so delayed posts
    // such as poll waits come due.
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class SkyMaskInferenceServerTaskTest {
    private val server = SkyMaskServer().start()

    @After
    fun stop() = server.stop()

    private fun run(): SkyMaskInferenceServerTask {
        val task = SkyMaskInferenceServerTask(skyPhoto())
        task.start()
        // The done report is part of what both tests check, so the wait also covers it reaching
        // the server.
        runUntil { task.isFinished && server.requests.any { it.endsWith("/done") } }
        return task
    }

    @Test
    fun uploadsPollsDownloadsTheMaskAndReportsDone() {
        val task = run()
        assertTrue(task.isSuccess)
        val mask = ImageIO.read(ByteArrayInputStream(task.maskByteArray))
        // The sky pixel at row 1 is 0 in the mask and the land pixel at row 6 is 255.
        assertEquals(0, mask.raster.getSample(3, 1, 0))
        assertEquals(255, mask.raster.getSample(3, 6, 0))
        assertEquals(
            listOf("POST /q_sky_mask", "GET /q_sky_mask/t1/ft1", "GET /q_sky_mask/t1/ft1", "POST /q_sky_mask/t1/ft1/done"),
            server.requests
        )
    }

    @Test
    fun failedStatusEndsWithTheServerErrorAndStillReportsDone() {
        server.failWith = "bad_photo"
        val task = run()
        assertEquals(SkyMaskInferenceServerTask.ID_INFERENCE_ERROR, task.error?.id)
        assertEquals("bad_photo", task.error?.message)
        assertNull(task.maskByteArray)
        // On failure no poll is recorded after the upload; the upload is followed directly by the
        // done report.
        assertEquals(listOf("POST /q_sky_mask", "POST /q_sky_mask/t1/ft1/done"), server.requests)
    }
}
