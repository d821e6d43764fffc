package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * A pointer event in stage coordinates; action uses Android's codes (0 down, 1 up, 2 move, 3 cancel).
 * x and y are the first finger's; span is the distance to the second finger, 0 with one finger.
 */
open class RsMotionEvent(private val action: Int, private val x: Float, private val y: Float, val timeMs: Long, val span: Float = 0f) : Event("motion") {
    /**
     * Stage.dispatchMotionEvent treats 0 as a new gesture and 1 or 3 as its end.
     */
    fun getAction() = action
    fun getX() = x
    fun getY() = y
}
