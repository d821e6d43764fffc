/*
 * Listens on pointerTarget's onMotion (only when it is a Control) and turns drags along one axis
 * into a position between getMinPosition and 0, dispatching onScroll on each change. The range
 * comes from the item count, size, gap and viewport size. A drag counts only after the pointer
 * moves past a threshold of 8 units times the UI scale. On release the position snaps to whole
 * item steps when snapping is on.
 */
package rs.lib.mp.ui

import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Turns pointer drags on its target into a scroll position in [minPosition, 0]; on release it
 * snaps to whole items when snapping is on.
 */
class SwipeController {
    var isHorizontal = true
    var visibleItemCount = 0
    /**
     * Moves the listener from the old target to the new one; a target that is not a Control gets
     * no listener.
     */
    var pointerTarget: DisplayObject? = null
        set(value) {
            (field as? Control)?.onMotion?.remove(motionListener)
            field = value
            (value as? Control)?.onMotion?.add(motionListener)
        }
    val onScroll = EventDispatcher<SwipeController>()
    private var name = ""
    private var snapping = false
    private var itemCount = 0
    private var itemSize = 0f
    private var gap = 0f
    private var viewportSize = 0f
    private var position = 0f
    private var swiping = false
    private var down = false
    private var startCoord = 0f
    private var startPosition = 0f
    private val motionListener = EventListener<RsMotionEvent> { onMotion(it) }

    fun setName(value: String) {
        name = value
    }

    fun setSnapping(value: Boolean) {
        snapping = value
    }

    /** Drags stop at the ends whether or not bounce is asked for. */
    fun setBounceEnabled(value: Boolean) {
    }

    fun setContainer(value: Control) {
        // Only fills an empty target; a target that is already set is kept.
        if (pointerTarget == null) pointerTarget = value
    }

    fun setItemCount(value: Int) {
        itemCount = value
    }

    fun setItemSize(value: Float) {
        itemSize = value
    }

    fun setGap(value: Float) {
        gap = value
    }

    fun setViewportSize(value: Float) {
        viewportSize = value
    }

    fun getPosition() = position

    fun setPosition(value: Float) {
        position = value
        // No clamping here, and onScroll fires even when the value is unchanged.
        onScroll.dispatch(this)
    }

    /**
     * Example: 10 items of 50 with gap 10 and viewport 200 give content 590 and min -390. Content
     * shorter than the viewport gives 0.
     */
    fun getMinPosition(): Float = min(0f, viewportSize - (itemCount * (itemSize + gap) - gap))

    fun isSwiping() = swiping

    private fun onMotion(e: RsMotionEvent) {
        val coord = if (isHorizontal) e.getX() else e.getY()
        when (e.getAction()) {
            0 -> {
                down = true
                startCoord = coord
                startPosition = position
            }
            2 -> if (down) {
                val d = coord - startCoord
                // d is measured from the press point, so once past the threshold swiping stays on
                // until release.
                if (!swiping && abs(d) > 8 * (UiManager.getInstance()?.scale ?: 1f)) swiping = true
                // The position follows the pointer from where it stood at press, clamped to the
                // range.
                if (swiping) setPosition(max(getMinPosition(), min(0f, startPosition + d)))
            }
            else -> if (down) {
                // Any action other than 0 or 2 ends the gesture.
                down = false
                if (swiping && snapping && itemSize + gap > 0) {
                    val step = itemSize + gap
                    // Example: step 60, position -130 rounds to -2 steps, which gives -120. No
                    // upper clamp is needed, since rounding a value at or below 0 stays at or
                    // below 0.
                    setPosition(max(getMinPosition(), (position / step).roundToInt() * step))
                }
                swiping = false
            }
        }
    }

    fun cancel() {
        // Clears the gesture without snapping or dispatching.
        down = false
        swiping = false
    }

    fun dispose() {
        // Going through the setter detaches the listener from the old target.
        pointerTarget = null
    }
}
