package app.tablet

import layout.VerticalLayout
import rs.lib.mp.ui.LayoutContainer

/**
 * The strip under the HUD top bars where passing notes about the landscape would flow; it follows
 * the screen's scroll offset. Nothing posts notes in this slice, so it stays empty.
 */
class InfoFlowController(private val screen: LandscapeView) {
    val widget = LayoutContainer(VerticalLayout()).apply {
        name = "infoFlow"
        // The strip's size follows its children.
        setSizeToContent(true)
    }

    fun setOffset(y: Float) {
        // Only y moves; x stays where the layout put it.
        widget.y = y
    }

    fun updateLayout() = widget.invalidate()

    fun stop() = widget.removeChildren()
}
