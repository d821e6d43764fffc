/*
 * Measures a container's visible children, sizes the container to fit them plus padding, then
 * places each child along the main axis. apply() first sets the content size and then reads back
 * the container's cross size, so a container wider than its content gets its children aligned and
 * stretched against that larger size.
 */
package layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.LayoutContainer
import kotlin.math.floor
import kotlin.math.max

/**
 * Stacks a container's visible children along one axis with a gap, inside a padding. Cross-axis
 * alignment: 0 start, 1 end, 2 centre, 5 stretch (children take the container's cross size).
 */
abstract class Layout(private val vertical: Boolean) {
    private var gap = 0f
    private var alignment = 0
    private var padding = 0f

    fun setGap(value: Float) {
        gap = value
    }

    fun setAlignment(value: Int) {
        alignment = value
    }

    fun setPadding(value: Float) {
        padding = value
    }

    private fun main(d: DisplayObject) = if (vertical) d.height else d.width

    private fun cross(d: DisplayObject) = if (vertical) d.width else d.height

    fun apply(c: LayoutContainer) {
        // The skin is neither measured nor placed.
        val kids = c.children.filter { it.isVisible() && it !== c.getSkin() }
        kids.forEach { (it as? Control)?.validate() }
        var crossSize = kids.maxOfOrNull { cross(it) } ?: 0f
        // Example: heights 20, 30 and 10 with gap 5 give 60 + 2·5 = 70, and padding 4 makes the
        // content 78 tall.
        val mainSize = kids.sumOf { main(it).toDouble() }.toFloat() + gap * max(0, kids.size - 1)
        if (vertical) c.setContentSize(crossSize + 2 * padding, mainSize + 2 * padding)
        else c.setContentSize(mainSize + 2 * padding, crossSize + 2 * padding)
        // Read back after setContentSize, since the container's size may exceed its content.
        crossSize = (if (vertical) c.width else c.height) - 2 * padding
        var pos = padding
        for (k in kids) {
            if (alignment == 5 && cross(k) != crossSize) {
                if (vertical) k.width = crossSize else k.height = crossSize
                (k as? Control)?.validate()
            }
            val free = crossSize - cross(k)
            // Alignment values other than 1 and 2 place the child at the start. With free 15 and
            // centring, floor(7.5) = 7, so the child sits at padding + 7.
            val at = padding + floor(if (alignment == 1) free else if (alignment == 2) free / 2 else 0f)
            if (vertical) {
                k.x = at
                k.y = pos
            } else {
                k.x = pos
                k.y = at
            }
            pos += main(k) + gap
        }
    }
}

class VerticalLayout : Layout(true)

class HorizontalLayout : Layout(false)
