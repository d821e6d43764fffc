package level

/**
 * World x of the screen edge on the bench side, where the bench entry and walk-out paths meet it.
 * Nothing in this slice moves it, so it stays at the world's middle.
 */
object ScreenBounds {
    /**
     * Always 0, so every path meets the edge at x 0.
     */
    fun edgeX() = 0f
}
