/*
 * A fixed list of eight 0xRRGGBB tints, the same list on every call.
 */
package colors

object VehicleColors {
    private val palette = listOf(0xc62828, 0x1565c0, 0x2e7d32, 0xf9a825, 0xeeeeee, 0x424242, 0x6a1b9a, 0xef6c00)

    /** Car body tints. */
    fun all(): List<Int> = palette
}
