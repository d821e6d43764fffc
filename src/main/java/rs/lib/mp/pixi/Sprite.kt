package rs.lib.mp.pixi

/** Draws a texture region; its size is the texture size times the scale, and setting a size rescales. */
open class Sprite(var texture: Texture? = null) : DisplayObject() {
    override fun getLocalBounds(out: Rectangle) {
        out.x = 0f
        out.y = 0f
        out.width = texture?.width ?: 0f
        out.height = texture?.height ?: 0f
    }

    override fun setWidth(w: Float) {
        // A missing or zero-width texture leaves the scale unchanged, so there is no division by
        // zero. A 64-wide texture set to 32 gives scaleX 0.5.
        texture?.takeIf { it.width > 0f }?.let { scaleX = w / it.width }
    }

    override fun setHeight(h: Float) {
        texture?.takeIf { it.height > 0f }?.let { scaleY = h / it.height }
    }

    override fun setSize(w: Float, h: Float) {
        setWidth(w)
        setHeight(h)
    }
}
