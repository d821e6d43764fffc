package patchview

import patch.NinePatch
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * Draws a nine-patch at its size: the corners keep their size, the edges and the centre stretch.
 * A squared corner takes its slice from the adjacent top or bottom edge, so it has no rounding.
 */
class NinePatchImage(val patch: NinePatch) : DisplayObject() {
    object Shape {
        enum class Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
    }

    private val squareCorners = HashSet<Shape.Corner>()

    init {
        // Starts at the texture size, where every slice maps one to one.
        setSize(patch.texture.width, patch.texture.height)
    }

    fun setSquareCorner(corner: Shape.Corner, square: Boolean) {
        if (square) squareCorners.add(corner) else squareCorners.remove(corner)
    }

    fun setCornerRounded(corner: Shape.Corner, rounded: Boolean) = setSquareCorner(corner, !rounded)

    /** Source (texture) and destination (local) rectangles, row by row from the top left. */
    fun getSlices(): List<Pair<Rectangle, Rectangle>> {
        val c = patch.center
        val tw = patch.texture.width
        val th = patch.texture.height
        val srcX = floatArrayOf(0f, c.x, c.x + c.width, tw)
        val srcY = floatArrayOf(0f, c.y, c.y + c.height, th)
        val size = Rectangle().also { getLocalBounds(it) }
        val w = size.width
        val h = size.height
        val right = tw - c.x - c.width
        val bottom = th - c.y - c.height
        // E.g. texture 30 wide, centre x 10 width 10, so right is 10; at width 100, dstX is 0, 10,
        // 90, 100 and the centre stretches from 10 to 80.
        val dstX = floatArrayOf(0f, c.x, maxOf(c.x, w - right), w)
        val dstY = floatArrayOf(0f, c.y, maxOf(c.y, h - bottom), h)
        // Slice indices run 0 to 8, row by row; these four are the corners.
        val corners = mapOf(0 to Shape.Corner.TOP_LEFT, 2 to Shape.Corner.TOP_RIGHT, 6 to Shape.Corner.BOTTOM_LEFT, 8 to Shape.Corner.BOTTOM_RIGHT)
        return (0 until 9).map { i ->
            val col = if (corners[i] in squareCorners) 1 else i % 3
            val src = Rectangle(srcX[col], srcY[i / 3], srcX[col + 1] - srcX[col], srcY[i / 3 + 1] - srcY[i / 3])
            src to Rectangle(dstX[i % 3], dstY[i / 3], dstX[i % 3 + 1] - dstX[i % 3], dstY[i / 3 + 1] - dstY[i / 3])
        }
    }
}
