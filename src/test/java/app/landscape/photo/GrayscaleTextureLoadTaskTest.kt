/*
 * Checks how GrayscaleTextureLoadTask recovers from an out-of-memory decode, with OutOfMemoryOnce
 * standing in for BitmapFactory.decodeByteArray. The task is built from a factory for a sample
 * landscape's water_mask.png, runs off the main thread, and is polled until it ends. It must then
 * succeed at a reduced size and leave AppConfig.pendingTaskCount where it was.
 */
package app.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import appcore.ContextHolder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory
import platform.AppConfig
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import yo.lib.mp.model.landscape.LandscapeInfo

/** Its shadow hands on to the legacy bitmap decoder, so it runs under legacy graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [GrayscaleTextureLoadTaskTest.OutOfMemoryOnce::class])
class GrayscaleTextureLoadTaskTest {
    /** The first decode runs out of memory; decodes go on to Robolectric's own shadow. */
    @Implements(BitmapFactory::class)
    class OutOfMemoryOnce {
        companion object {
            /**
             * Counts the decodes still to fail; it is set before the task starts.
             */
            var failures = 0

            /**
             * Finds Robolectric's own decodeByteArray with the same parameter count by reflection
             * and calls it statically, so decodes after the failures behave normally.
             */
            private fun base(vararg args: Any?): Bitmap? = ShadowBitmapFactory::class.java.declaredMethods
                .first { it.name == "decodeByteArray" && it.parameterCount == args.size }
                .also { it.isAccessible = true }.invoke(null, *args) as Bitmap?

            @JvmStatic
            @Implementation
            fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Bitmap? {
                // This is a post-decrement. With failures at 1, the first call compares 1 > 0 and
                // throws, leaving 0; the next call compares 0 > 0 and decodes.
                if (failures-- > 0) throw OutOfMemoryError("test")
                return base(data, offset, length)
            }

            /**
             * The options variant never fails; it only forwards the call.
             */
            @JvmStatic
            @Implementation
            fun decodeByteArray(data: ByteArray, offset: Int, length: Int, opts: BitmapFactory.Options?): Bitmap? =
                base(data, offset, length, opts)
        }
    }

    @Test
    fun decodesAtADoubledSampleSizeAfterAnOutOfMemory() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val pending = AppConfig.pendingTaskCount
        val texture = Texture(Renderer().textureManager, 2)
        val factory = GrayscaleTextureLoadTask.GrayscaleTaskFactory(texture, LandscapeInfo("assets://landscape/sample"), "water_mask.png")
        OutOfMemoryOnce.failures = 1
        val task = factory.build()
        task.start()
        val end = System.currentTimeMillis() + 60000
        // Polls for up to 60 s of real time. Each round advances the main looper by 20 ms of
        // virtual time and sleeps 5 ms so the decode thread can move.
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertTrue("${task.error}", task.isSuccess)
        // A pixel width of 32 under a logical width of 64 shows that the bitmap came in at half
        // size.
        assertEquals(32f, texture.getPixelWidth())
        assertEquals(64f, texture.width)
        assertEquals(32, checkNotNull(texture.mask).width)
        assertEquals(pending, AppConfig.pendingTaskCount)
    }
}
