package util

/** A mutable float interval. */
class Range(var min: Float, var max: Float) {
    /**
     * Example: 2..6 gives 4. Min above max still averages.
     */
    fun center(): Float = (min + max) / 2f
}
