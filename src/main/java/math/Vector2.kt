/*
 * A mutable 2-D vector whose x and y read and write the shared data array; plus, minus, times,
 * mulComponents and negate return new vectors, while scaleInPlace and normalize change this one.
 */
package math

import kotlin.math.sqrt

/** A mutable 2-D float vector. */
class Vector2(x: Float = 0f, y: Float = x) {
    @JvmField
    val data = floatArrayOf(x, y)

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }

    var y: Float
        get() = data[1]
        set(value) { data[1] = value }

    operator fun plus(v: Vector2) = Vector2(x + v.x, y + v.y)

    operator fun minus(v: Vector2) = Vector2(x - v.x, y - v.y)

    operator fun times(f: Float) = Vector2(x * f, y * f)

    fun mulComponents(v: Vector2) = Vector2(x * v.x, y * v.y)

    fun negate() = Vector2(-x, -y)

    fun scaleInPlace(f: Float) {
        data[0] *= f
        data[1] *= f
    }

    /** Scales this vector to length 1 in place (a zero vector stays zero). */
    fun normalize(): Vector2 {
        val len = sqrt(x * x + y * y)
        // For example, (3, 4) has length 5, so both parts are multiplied by 0.2, giving (0.6,
        // 0.8).
        if (len > 0f) scaleInPlace(1f / len)
        return this
    }

    fun isValid() = x.isFinite() && y.isFinite()

    override fun toString() = "($x, $y)"
}
