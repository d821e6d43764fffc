/*
 * Cuts a three-patch texture along its axis into three source slices and three destination slices,
 * sized to the image's current local bounds. The two end pieces keep their texture length and the
 * middle band takes the rest. Any direction other than "horizontal" is laid out vertically.
 */
package patchview

import patch.ThreePatch
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/** Draws a three-patch at its size: both ends keep their length, the band between stretches. */
class ThreePatchImage(val patch: ThreePatch) : DisplayObject() {
    init {
        setSize(patch.texture.width, patch.texture.height)
    }

    /** Source (texture) and destination (local) rectangles, from the start end. */
    fun getSlices(): List<Pair<Rectangle, Rectangle>> {
        val horizontal = patch.direction == "horizontal"
        val along = if (horizontal) patch.texture.width else patch.texture.height
        val across = if (horizontal) patch.texture.height else patch.texture.width
        val local = Rectangle().also { getLocalBounds(it) }
        val size = if (horizontal) local.width else local.height
        val end = along - patch.start - patch.length
        val src = floatArrayOf(0f, patch.start, patch.start + patch.length, along)
        // Example: the texture is 30 long, with start 10 and length 10, so end is 10. At size 50,
        // dst is 0, 10, 40, 50 and the band stretches to 30. At size 15, maxOf keeps the band edge
        // at 10, giving dst 0, 10, 10, 15: the band is empty and the last piece is 5 long,
        // squeezing a 10-long source.
        val dst = floatArrayOf(0f, patch.start, maxOf(patch.start, size - end), size)
        val dstAcross = if (horizontal) local.height else local.width
        return (0 until 3).map { i ->
            if (horizontal) {
                Rectangle(src[i], 0f, src[i + 1] - src[i], across) to Rectangle(dst[i], 0f, dst[i + 1] - dst[i], dstAcross)
            } else {
                Rectangle(0f, src[i], across, src[i + 1] - src[i]) to Rectangle(0f, dst[i], dstAcross, dst[i + 1] - dst[i])
            }
        }
    }
}
