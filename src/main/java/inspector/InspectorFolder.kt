package inspector

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.Control

/** The collapsible inspector header: its content shows only while expanded. */
class InspectorFolder(content: DisplayObject? = null) : Control(content) {
    /**
     * The flag starts true without changing the content's visibility.
     */
    private var expanded = true

    fun setHeaderSkin(value: DisplayObject) {
        setSkin(value)
    }

    fun isExpanded() = expanded

    fun setExpanded(value: Boolean) {
        expanded = value
        // With no content, only the flag and the layout change.
        content?.isVisible = value
        invalidate()
    }
}
