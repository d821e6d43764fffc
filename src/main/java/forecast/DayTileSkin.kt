package forecast

import rs.lib.mp.pixi.Container
import rs.lib.mp.ui.ThemeSkin

/** Shows the front tab while its tile is selected, the back tab otherwise. */
class DayTileSkin(private val front: ThemeSkin, private val back: ThemeSkin) : Container() {
    init {
        // The back tab is added first, so the front tab draws over it.
        addChild(back)
        addChild(front)
        // A new skin shows the back tab until its tile is selected.
        setSelected(false)
    }

    fun setSelected(value: Boolean) {
        front.isVisible = value
        back.isVisible = !value
    }

    override fun setSize(w: Float, h: Float) {
        front.setSize(w, h)
        back.setSize(w, h)
    }
}
