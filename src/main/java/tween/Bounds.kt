package tween

import kotlin.reflect.KMutableProperty0

/** Moves a point (two float properties) from one position to another by progress 0..1. */
class Bounds(private val x: KMutableProperty0<Float>, private val y: KMutableProperty0<Float>) {
    private var fromX = 0f
    private var fromY = 0f
    private var toX = 0f
    private var toY = 0f

    fun setFrom(x: Float, y: Float) {
        fromX = x
        fromY = y
    }

    fun setTo(x: Float, y: Float) {
        toX = x
        toY = y
    }

    fun update(t: Float) {
        // t is not clamped: 0 gives from, 1 gives to, and beyond extrapolates. From 0 to 10 at
        // 0.25 sets 2.5.
        x.set(fromX + (toX - fromX) * t)
        y.set(fromY + (toY - fromY) * t)
    }
}
