package rs.lib.mp.pixi

/** The outline of its size, lineWidth thick, in color. */
class Frame : DisplayObject() {
    var lineWidth = 1f
        private set

    /**
     * The only public way to change lineWidth, because the property's setter is private.
     */
    fun setLineWidth(value: Float) {
        lineWidth = value
    }
}
