package yo.lib.mp.model.landscape

/** Ids of the built-in GL landscapes. */
object NativeLandscapeIds {
    const val VILLAGE = "native.village"
    const val STREET = "native.street"
    const val DEFAULT = VILLAGE
    val ALL = listOf(VILLAGE, STREET)

    /**
     * Null and unlisted ids give false. A "native." prefix alone does not make an id native.
     */
    fun isNative(id: String?) = id in ALL
}
