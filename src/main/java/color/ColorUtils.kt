/*
 * Packs float RGB channels into one 0xRRGGBB integer.
 */
package color

import kotlin.math.roundToInt

object ColorUtils {
    /** Channels in 0..1 to 0xRRGGBB. */
    fun rgbToColor(r: Float, g: Float, b: Float): Int =
        (channel(r) shl 16) or (channel(g) shl 8) or channel(b)

    /**
     * Clamps before scaling: 0.5 gives 128 and 1.2 gives 255.
     */
    private fun channel(v: Float) = (v.coerceIn(0f, 1f) * 255).roundToInt()
}
