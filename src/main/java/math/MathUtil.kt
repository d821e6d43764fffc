package math

object MathUtil {
    /** Maps v linearly from inMin..inMax to outMin..outMax, clamped to the out range. */
    fun map(v: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        // Example: v = 5 from 0..10 onto 100..200 gives 150; the min/max clamp also allows outMin
        // > outMax.
        val r = outMin + (v - inMin) / (inMax - inMin) * (outMax - outMin)
        return r.coerceIn(minOf(outMin, outMax), maxOf(outMin, outMax))
    }

    fun min(a: Float, b: Float): Float = kotlin.math.min(a, b)

    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    /** (t - a) / (b - a), not clamped. */
    fun normalize(t: Float, a: Float, b: Float): Float = (t - a) / (b - a)

    /** Whole numbers without ".0". */
    fun format(v: Float): String = if (v == Math.round(v).toFloat()) Math.round(v).toString() else v.toString()
}
