/*
 * Covers loading textures and building images from them. A ResourceAtlas task reads a png and a
 * whitespace frame table through ResourceLocators. Other tests follow the grey-channel path from a
 * NativeBitmap to a Texture mask tracked by BitmapManager, and check a NinePatchImage's slice
 * layout. Images come from an in-memory 8 × 4 png, and the locators serve byte arrays, so a null
 * array plays a missing file. The renderer's texture manager backs every Texture, and the renderer
 * is disposed after each test.
 */
package rs.lib.mp.pixi

import android.app.Application
import android.graphics.Bitmap
import bitmap.BitmapManager
import bitmap.NativeBitmap
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import patch.NinePatch
import patchview.NinePatchImage
import support.ResourceLocator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextureTest {
    private val renderer = Renderer()

    @After
    fun tearDown() = renderer.dispose()

    /** An 8 × 4 png: left half red 0x40, right half red 0xc0. */
    private fun png(): ByteArray {
        val b = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)
        for (x in 0 until 8) for (y in 0 until 4) b.setPixel(x, y, if (x < 4) 0xff400000.toInt() else 0xffc00000.toInt())
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * open throws FileNotFoundException when the locator holds null bytes, which the missing-file
     * test relies on.
     */
    private fun locator(name: String, bytes: ByteArray?) = object : ResourceLocator {
        override val path = name
        override fun open() = bytes?.inputStream() ?: throw FileNotFoundException(name)
    }

    @Test
    fun uiAtlasLoadsItsPngAndFrameTable() {
        // Each row gives a name, then x, y, w and h in the png; rows sharing the "YoBalloon/"
        // prefix make up one composite.
        val table = "# name x y w h\nkey 0 0 4 4\nsmall-circle 4 0 4 2\nYoBalloon/basket 0 0 2 2\nYoBalloon/top 2 0 2 2\n"
        val task = ResourceAtlas(renderer, locator("ui.png", png()), locator("ui.txt", table.toByteArray()))
        task.start()
        assertTrue(task.isSuccess)
        val atlas = task.getAtlas()
        val sprite = atlas.createSprite("small-circle")
        assertEquals(4f, sprite.width, 0f)
        assertEquals(2f, sprite.height, 0f)
        // Setting width scales only horizontally: 8 over the frame width of 4 gives scaleX 2, and
        // the height stays 2.
        sprite.width = 8f
        assertEquals(2f, sprite.scaleX, 0f)
        assertEquals(2f, sprite.height, 0f)
        assertTrue(sprite.texture!!.isValid())
        // findTexture answers null for an unknown name, while getTexture throws.
        assertNull(atlas.findTexture("missing"))
        assertTrue(runCatching { atlas.getTexture("missing") }.isFailure)
        val dob = atlas.createDob("YoBalloon") as Container
        // createDob gathers the prefixed frames as children, each named by the part after the
        // slash, in table order.
        assertEquals("basket,top", dob.children.joinToString(",") { it.name })
    }

    @Test
    fun missingAtlasFileFailsTheTask() {
        val task = ResourceAtlas(renderer, locator("ui.png", null), locator("ui.txt", ByteArray(0)))
        task.start()
        // The png locator throws FileNotFoundException, and the task reports it as its error id;
        // start itself does not throw.
        assertEquals("fileNotFound", task.error?.id)
    }

    @Test
    fun greyChannelBitmapsResizeBecomeTextureMasksAndLeaveTheRegistryWhenReleased() {
        // The registry dump is counted in lines, so later counts show how many bitmaps were added
        // or freed.
        val before = BitmapManager.dumpItems().lines().size
        val rgba = NativeBitmap().apply { decode(png()) }
        val grey = rgba.extractChannel(0)
        rgba.recycle()
        // Shrinking 8 × 4 to 2 × 1 leaves one pixel per half, which keeps the two source levels,
        // 0x40 and 0xc0.
        grey.resize(2, 1, 0)
        assertEquals(5, grey.format)
        assertEquals(listOf(0x40, 0xc0), grey.pixels!!.map { it.toInt() and 255 })
        val texture = Texture(renderer.textureManager, 2)
        texture.setBitmap(grey)
        texture.setSampleSize(4)
        // The texture reports the bitmap width times the sample size, 2 × 4 = 8, while the mask
        // keeps its 2 real pixels.
        assertEquals(8f, texture.width, 0f)
        assertEquals(2, texture.mask!!.width)
        // rgba was already recycled, so the only new registry entry is grey, held by the texture.
        assertEquals(before + 1, BitmapManager.dumpItems().lines().size)
        // Releasing pixels drops the mask, recycles the grey bitmap and takes it out of the
        // registry.
        texture.releasePixels()
        assertNull(texture.mask)
        assertTrue(grey.isRecycled())
        assertEquals(before, BitmapManager.dumpItems().lines().size)
    }

    @Test
    fun ninePatchKeepsCornersAndStretchesTheRest() {
        val base = Texture(renderer.textureManager, 2).apply { setBitmap(NativeBitmap().apply { decode(png()) }) }
        val image = NinePatchImage(NinePatch(Texture(base, Rectangle(0f, 0f, 8f, 4f)), Rectangle(3f, 1f, 2f, 2f)))
        image.setSize(20f, 10f)
        image.setCornerRounded(NinePatchImage.Shape.Corner.BOTTOM_RIGHT, false)
        val s = image.getSlices()
        // Each slice is a source->destination pair of x, y, w, h; index 0 is the top-left corner,
        // kept at its 3 × 1 size.
        assertEquals("[0.0, 0.0, 3.0, 1.0]->[0.0, 0.0, 3.0, 1.0]", "${s[0].first}->${s[0].second}")
        // The middle slice stretches to 20 - 3 - 3 = 14 wide by 10 - 1 - 1 = 8 high.
        assertEquals("[3.0, 1.0, 2.0, 2.0]->[3.0, 1.0, 14.0, 8.0]", "${s[4].first}->${s[4].second}")
        // The bottom-right destination stays 3 × 1 and is placed at 20 - 3 = 17 and 10 - 1 = 9.
        assertEquals("[3.0, 3.0, 2.0, 1.0]->[17.0, 9.0, 3.0, 1.0]", "${s[8].first}->${s[8].second}")
    }
}
