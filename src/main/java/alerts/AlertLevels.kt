package alerts

/** Orders alert levels: unknown < minor < moderate < severe < extreme. */
object AlertLevels {
    private val order = listOf("unknown", "minor", "moderate", "severe", "extreme")

    /**
     * Null and unknown strings index to -1, so they rank below "unknown".
     */
    fun compare(a: String?, b: String?): Int = order.indexOf(a).compareTo(order.indexOf(b))

    fun isSevere(level: String?): Boolean = compare(level, "severe") >= 0
}
