/*
 * Wraps at most one child control and sizes itself to that child's validated width and height, or
 * to 20 by 20 when it has none. The child's resize signal invalidates the container. The layingOut
 * flag mutes that signal while doLayout runs, so the child's own validation during layout does not
 * queue another layout.
 */
package app.pulse

import rs.core.event.Event
import rs.core.event.EventListener

import rs.lib.mp.ui.Control

class ChildFitContainer(child: Control?) : Control() {
    private var content: Control? = null
    private var layingOut = false
    private val contentChangeListener = EventListener<Event> {
        if (layingOut) return@EventListener
        invalidate()
    }

    init {
        if (child != null) {
            setContent(child)
        }
    }

    fun setContent(child: Control?) {
        val current = content
        // Re-setting the same child returns early, so its resize listener is never registered
        // twice.
        if (current === child) return
        if (current != null) {
            current.onResize.removeListener(contentChangeListener)
            removeChild(current)
        }
        content = child
        if (child != null) {
            addChild(child)
            child.onResize.addListener(contentChangeListener)
        }
        invalidate()
    }

    override fun doLayout() {
        layingOut = true

        val child = content
        val width: Float
        val height: Float
        if (child != null) {
            child.validate()
            width = child.width
            height = child.height
            // Offsetting by the pivot puts the child's unpivoted origin at the container's origin.
            child.x = child.pivotX
            child.y = child.pivotY
        } else {
            width = 20f
            height = 20f
        }

        setSizeInternal(width, height, false)
        layingOut = false
    }
}
