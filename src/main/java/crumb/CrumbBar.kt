/*
 * Page dots whose setters only store values and invalidate. The sprites themselves are built in
 * doLayout.
 */
package crumb

import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.ui.Control

/** Page dots: one per page, the selected one drawn with the selected texture. */
class CrumbBar : Control() {
    private var texture: Texture? = null
    private var selectedTexture: Texture? = null
    private var count = 0
    private var selected = 0
    private val dots = ArrayList<Sprite>()

    fun setTexture(value: Texture) {
        texture = value
        invalidate()
    }

    fun setSelectedTexture(value: Texture) {
        selectedTexture = value
        invalidate()
    }

    fun setPages(count: Int, selected: Int) {
        this.count = count
        this.selected = selected
        invalidate()
    }

    /**
     * Every layout removes all old dots and makes new ones. A page whose texture is unset is
     * skipped without moving x.
     */
    override fun doLayout() {
        dots.forEach { removeChild(it) }
        dots.clear()
        var x = 0f
        var h = 0f
        for (i in 0 until count) {
            val t = (if (i == selected) selectedTexture else texture) ?: continue
            val dot = Sprite(t)
            dot.x = x
            addChild(dot)
            dots.add(dot)
            // Each dot steps by 1.5 times its width. With 10 px dots, three pages sit at x 0, 15
            // and 30, and the bar is 45 wide.
            x += dot.width * 1.5f
            h = maxOf(h, dot.height)
        }
        setSizeInternal(x, h, true)
    }
}
