package lines

object Intersections {
    /**
     * Segments (a1, y1) -> (b1, y2) and (a2, y1) -> (b2, y2) span the same depths. Returns their
     * crossing (x, z), or null when they are parallel or cross outside y1..y2.
     */
    fun intersect(y1: Float, a1: Float, b1: Float, y2: Float, a2: Float, b2: Float): Pair<Float, Float>? {
        val den = (b1 - a1) - (b2 - a2)
        if (den == 0f) return null
        // t is the fraction from y1 to y2. For a1 0, b1 10, a2 10, b2 0: den is 20, t is 0.5, and
        // the crossing is x 5, halfway between y1 and y2.
        val t = (a2 - a1) / den
        if (t < 0f || t > 1f) return null
        return Pair(a1 + (b1 - a1) * t, y1 + (y2 - y1) * t)
    }
}
