/*
 * Loads the bundled sample lake through LandscapeTaskFactory from each kind of source: the assets,
 * a plain folder, a zip file, a content URI serving that zip, and a loopback landscape server.
 * Every result is checked with assertLake. Each test builds a fresh LandscapeContext on its own
 * Renderer. Loads run partly off the main thread and are polled by runUntil.
 */
package app.landscape.photo

import appcore.ContextHolder
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import loopback.LoopbackServer
import moment.MomentModel
import landscape.LandscapeLoadTask
import landscape.LandscapeTaskFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.net.Uri
import android.os.Looper
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeTest {
    private lateinit var context: LandscapeContext
    /**
     * These are the four files that make up the sample; copySample and the zip both use this list.
     */
    private val files = listOf("manifest.json", "photo.jpg", "mask.png", "water_mask.png")

    @Before
    fun setUp() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        context = LandscapeContext(Renderer(), MomentModel())
    }

    private fun runUntil(task: Task, condition: () -> Boolean = { task.isFinished }) {
        val end = System.currentTimeMillis() + 60000
        // Waits up to 60 s of real time. Each round advances the main looper by 20 ms of virtual
        // time and sleeps 5 ms so worker threads make progress. The final idle runs whatever the
        // finished task posted.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * load always waits for the task's end, whether it succeeds or fails.
     */
    private fun load(id: String): LandscapeLoadTask = LandscapeTaskFactory.create(context, id).also {
        it.start()
        runUntil(it)
    }

    /** The sample lake: photo, sky mask (sky above the hills) and the lake cropped from the water map. */
    private fun assertLake(task: LandscapeLoadTask) {
        assertTrue("${task.error}", task.isSuccess)
        val landscape = task.landscape
        assertEquals("Sample lake", landscape.requireInfo().manifest.name)
        val layer = checkNotNull((landscape.getView() as PhotoLandscapeView).getPhotoLayer())
        assertTrue(checkNotNull(layer.image.texture).isValid())
        val mask = checkNotNull(layer.mask)
        // The mask is 64 pixels wide. Row 2, near the top, reads 0; row 45 reads -1, the signed
        // form of a byte with all bits set.
        assertEquals(0, mask.pixels!![2 * 64 + 5].toInt())
        assertEquals(-1, mask.pixels!![45 * 64 + 5].toInt())
        val lake = checkNotNull(landscape.requireInfo().defaultView.manifest.water?.maskRect)
        // The expected edges are written as pixel counts over 63 and 47, so x is 8/63, about
        // 0.127.
        assertEquals(8 / 63f, lake.x, 1e-4f)
        assertEquals(36 / 47f, lake.y, 1e-4f)
        assertEquals(47 / 63f, lake.width, 1e-4f)
        assertEquals(7 / 47f, lake.height, 1e-4f)
    }

    private fun copySample(dir: File): File {
        dir.mkdirs()
        val assets = ContextHolder.context.assets
        for (f in files) File(dir, f).writeBytes(assets.open("landscape/sample/$f").use { it.readBytes() })
        return dir
    }

    @Test
    fun loadsFromTheAssets() = assertLake(load("assets://landscape/sample"))

    @Test
    fun loadsFromAFolderAZipAndAContentUri() {
        val folder = copySample(File(ContextHolder.context.filesDir, "lake"))
        assertLake(load(folder.path))
        val zip = File(ContextHolder.context.filesDir, "lake.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for (f in files) {
                z.putNextEntry(ZipEntry(f))
                z.write(File(folder, f).readBytes())
            }
        }
        assertLake(load(zip.path))
        val uri = Uri.parse("content://files/lake.zip")
        // Each open of the URI gets a new stream over the zip file, so repeated reads start from
        // its beginning.
        shadowOf(ContextHolder.context.contentResolver).registerInputStreamSupplier(uri) { zip.inputStream() }
        assertLake(load(uri.toString()))
    }

    @Test
    fun downloadsFromTheLandscapeServerAndRetriesAfterAnError() {
        val root = File(ContextHolder.context.filesDir, "server")
        val server = LoopbackServer(root).start()
        try {
            // The files are copied after the URL is built but before the load starts.
            assertLake(load(server.landscapeUrl("lake").also { copySample(File(root, "lake")) }))
            // A landscape the server lacks: the load fails and stays retryable; once the files are
            // there, a reload request brings it.
            val task = load(server.landscapeUrl("late"))
            assertNotNull(task.error)
            val landscape = task.landscape
            // After the failed load, contentTask keeps running, which is what makes a later reload
            // possible.
            assertTrue(landscape.contentTask.isRunning)
            copySample(File(root, "late"))
            landscape.setContentRequested(true, true)
            runUntil(landscape.contentTask)
            assertTrue(landscape.contentTask.isSuccess)
            assertTrue(checkNotNull((landscape.getView() as PhotoLandscapeView).getPhotoLayer()).image.texture!!.isValid())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aCancelledLoadDisposesItsWaterTexture() {
        val task = PhotoLoadTask(load("assets://landscape/sample").landscape.getView() as PhotoLandscapeView)
        task.start()
        // Taken right after start, so the test holds the texture that the cancel must dispose.
        val water = checkNotNull(task.waterTextureValue)
        task.cancel()
        assertTrue(water.isDisposed)
    }
}
