package rs.lib.mp.pixi

/** A filled circle of color centred on its position. */
class CircleGraphics : DisplayObject() {
    private var radius = 0f

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }

    /**
     * These are the bounds of a square centred on the origin: radius 5 gives (-5, -5, 10, 10).
     */
    override fun getLocalBounds(out: Rectangle) {
        out.x = -radius
        out.y = -radius
        out.width = 2 * radius
        out.height = 2 * radius
    }
}
