package rs.lib.mp.pixi

/** Draws a texture region; its size is the texture size times the scale, and setSize rescales. */
open class Sprite(var texture: Texture? = null) : DisplayObject() {
    override fun getLocalBounds(out: Rectangle) {
        out.x = 0f
        out.y = 0f
        out.width = texture?.width ?: 0f
        out.height = texture?.height ?: 0f
    }

    override fun setSize(w: Float, h: Float) {
        val t = texture ?: return
        if (t.width > 0f) scaleX = w / t.width
        if (t.height > 0f) scaleY = h / t.height
    }
}
