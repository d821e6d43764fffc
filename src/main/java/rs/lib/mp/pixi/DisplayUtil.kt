package rs.lib.mp.pixi

object DisplayUtil {
    /**
     * Adds child to parent at index (-1 means the end) when visible and not yet a child there;
     * removes it when hidden.
     */
    fun setChildVisible(parent: Container, child: DisplayObject, visible: Boolean, index: Int = -1) {
        // When hidden the child is removed whatever its index. When shown but already a child of
        // parent it keeps its place, so index applies only to the first add.
        if (!visible) {
            parent.removeChild(child)
        } else if (child.parent !== parent) {
            parent.addChildAt(child, if (index < 0) parent.children.size else index)
        }
    }

    /**
     * A null object measures as zero, so callers can size optional objects without a check.
     */
    fun getWidth(d: DisplayObject?): Float = d?.width ?: 0f

    fun getHeight(d: DisplayObject?): Float = d?.height ?: 0f

    fun setSize(d: DisplayObject?, w: Float, h: Float) {
        d?.setSize(w, h)
    }
}
