package app.landscape.photo

import bitmap.NativeBitmap
import java.util.WeakHashMap
import rs.lib.mp.pixi.Texture

/**
 * Puts a photo mask into the alpha of a photo texture's pixels (the system mask, API 27+). Texture
 * keeps its pixels to itself, so the photo load registers the bitmap it hands to the texture.
 */
object PhotoMaskHelper {
    /**
     * Keys are weak, so an entry goes away once its texture is collected, and holding does not
     * keep textures alive.
     */
    private val bitmaps = WeakHashMap<Texture, NativeBitmap>()

    @Synchronized
    fun hold(texture: Texture, bitmap: NativeBitmap) {
        bitmaps[texture] = bitmap
    }

    /** Scales the mask over the texture's pixels; does nothing once the pixels are released. */
    @Synchronized
    fun applyMask(mask: PhotoMask, target: Texture) {
        // Only format 1 bitmaps are written, with 4 bytes per pixel and byte 3 of each replaced.
        val bitmap = bitmaps[target]?.takeIf { !it.isRecycled() && it.format == 1 } ?: return
        val p = checkNotNull(bitmap.pixels)
        val m = mask.pixels ?: return
        val w = bitmap.width
        val h = bitmap.height
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Nearest sample: a 100-wide mask over a 400-wide bitmap maps x=399 to mask x=99.
                p[4 * (y * w + x) + 3] = m[(y * mask.height / h) * mask.width + x * mask.width / w]
            }
        }
    }
}
