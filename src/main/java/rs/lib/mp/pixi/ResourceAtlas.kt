package rs.lib.mp.pixi

import bitmap.NativeBitmap
import display.Display
import java.io.IOException
import kotlin.math.ceil
import rs.core.RsError
import rs.core.task.AsyncTask
import support.ResourceLocator

/**
 * Loads an atlas: the png through its locator into a NativeBitmap and a Texture, then the frame
 * table, one frame a line: `name x y width height` in pixels (blank lines and # comments skipped).
 */
open class ResourceAtlas(val renderer: Renderer, private val png: ResourceLocator, private val bin: ResourceLocator) : AsyncTask() {
    private var atlas: TextureProvider? = null

    fun getAtlas(): TextureProvider = checkNotNull(atlas) { "Atlas not loaded: ${png.path}" }

    override fun doStart() {
        try {
            val bitmap = NativeBitmap()
            bitmap.decode(png.open().use { it.readBytes() })
            val texture = Texture(renderer.textureManager, 0)
            texture.setBitmap(bitmap)
            texture.setDebugName(png.path)
            // atlas is set only after the png decoded and the frame table parsed. On any failure
            // it stays null and getAtlas throws.
            atlas = TextureProvider(texture, parseFrames(bin.open().bufferedReader().use { it.readText() }))
        } catch (e: IOException) {
            // A missing png or table fails the task with fileNotFound instead of throwing to the
            // caller.
            errorFinish(RsError("fileNotFound", "Can't load atlas ${png.path}", e.message))
        } catch (e: RsError) {
            errorFinish(e)
        }
    }

    /**
     * getDensity rounds up, then clamps: density 2.5 gives 3, 0.75 gives 1, 5 gives 4.
     */
    companion object {
        /** The atlas density bucket, 1 to 4, from the display density. */
        fun getDensity(): Int = ceil(Display.getDensity()).toInt().coerceIn(1, 4)

        fun parseFrames(text: String): Map<String, Rectangle> {
            val frames = LinkedHashMap<String, Rectangle>()
            for (line in text.lines()) {
                // Trimming and splitting on whitespace runs lets columns be spaced freely. A line
                // with fewer than five fields is skipped, and extra fields are ignored.
                val f = line.trim().split(Regex("\\s+"))
                if (f.size < 5 || f[0].startsWith("#")) continue
                // A repeated name keeps the last line's rectangle but its first position in the
                // order.
                frames[f[0]] = Rectangle(f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toFloat())
            }
            return frames
        }
    }
}
