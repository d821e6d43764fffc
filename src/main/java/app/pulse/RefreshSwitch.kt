/*
 * Holds a background sprite and an icon sprite, sizes itself to the background, centres the icon
 * on it and puts the pivot at the middle so that rotation turns about the centre.
 */
package app.pulse

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.Control

/** The round pull-to-refresh indicator: a circle with the refresh arrow, turning about its centre. */
class RefreshSwitch : Control() {
    private var circle: Sprite? = null
    private var arrow: Sprite? = null

    fun setBackgroundImage(value: Sprite) {
        circle?.let { removeChild(it) }
        circle = value
        // Index 0 keeps the background behind the icon, whichever setter runs first.
        addChildAt(value, 0)
        invalidate()
    }

    fun setIconImage(value: Sprite) {
        arrow?.let { removeChild(it) }
        arrow = value
        addChild(value)
        invalidate()
    }

    /**
     * Throws IllegalStateException until setIconImage has run.
     */
    fun getArrow(): DisplayObject = checkNotNull(arrow)

    override fun doLayout() {
        val w = circle?.width ?: 0f
        val h = circle?.height ?: 0f
        setSizeInternal(w, h, true)
        pivotX = w / 2
        pivotY = h / 2
        arrow?.let {
            it.x = (w - it.width) / 2
            it.y = (h - it.height) / 2
        }
    }

    override fun getTypeName() = "RefreshSwitch"
}
