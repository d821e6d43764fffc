package landscape

import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.RsMotionEvent

/** A one-pointer drag on the landscape: press, drag (with the press position), release. */
class GestureController {
    val onPress = EventDispatcher<Any?>()
    val onDrag = EventDispatcher<RsMotionEvent>()
    val onRelease = EventDispatcher<Any?>()
    private var layout: Layout? = null

    /** Where the drag started, while one is on. */
    fun getLayout(): Layout? = layout

    fun isDragging(): Boolean = layout != null

    fun onMotion(e: RsMotionEvent) {
        when (e.getAction()) {
            0 -> {
                // Every press starts a new drag, even during one, and moves the stored start
                // position.
                layout = Layout(floatArrayOf(e.getX(), e.getY()))
                onPress.dispatch(e)
            }
            // Moves are forwarded only between a press and its release.
            2 -> if (layout != null) onDrag.dispatch(e)
            // A release or cancel that comes without a press is ignored.
            1, 3 -> if (layout != null) {
                layout = null
                onRelease.dispatch(e)
            }
        }
    }

    class Layout(private val position: FloatArray) {
        fun getPosition(): FloatArray = position
    }
}
