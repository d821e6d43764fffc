package math

object Interpolation {
    /** a + (b - a) t, not clamped. */
    fun interpolate(t: Float, a: Float, b: Float): Float = a + (b - a) * t

    /** Where t lies between a and b, clamped to 0..1 (a > b allowed). */
    fun normalize(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)

    /**
     * 3c² - 2c³ on t clamped to 0..1, e.g. t = 0.5 gives 0.5 and t = 0.25 gives 0.15625.
     */
    fun smoothStep(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }

    /** The area under the line p0 -> p1 (x is time, y is speed: the distance covered). */
    fun interpolate(p0: Vector2, p1: Vector2): Float = (p1.x - p0.x) * (p0.y + p1.y) / 2f

    /** The highest power of two <= n (0 for n < 1), or with roundUp the lowest one >= n. */
    fun toPowerOfTwo(n: Int, roundUp: Boolean): Int {
        // Example: n = 5 gives 4, or 8 with roundUp; n = 4 stays 4 either way; n <= 0 gives 0.
        val floor = Integer.highestOneBit(maxOf(n, 0))
        return if (roundUp && floor < n) floor shl 1 else floor
    }
}
