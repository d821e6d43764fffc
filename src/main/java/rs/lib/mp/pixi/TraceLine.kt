package rs.lib.mp.pixi

/**
 * A debug polyline drawn in layer for an actor of landscape. Nothing feeds it points yet, so it
 * shows nothing.
 */
class TraceLine(val landscape: Any?, val layer: Container) : DisplayObject() {
    var thickness = 1f
        private set

    /**
     * Public setter for thickness, whose property setter is private.
     */
    fun setThickness(value: Float) {
        thickness = value
    }
}
