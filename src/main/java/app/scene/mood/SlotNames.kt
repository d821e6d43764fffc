package app.scene.mood

/** Skeleton names grandpa's mood uses. */
object SlotNames {
    /**
     * A new array on each call, so a caller may change it freely.
     */
    fun homeOutAnimations() = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")

    /** Slots tinted by the season skin (none known). */
    fun tintSlots() = emptyArray<String>()
}
