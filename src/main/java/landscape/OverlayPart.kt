package landscape

import animation.Tween
import rs.lib.mp.pixi.Quad

/** A dark veil over the landscape; screens fade it in and out through its tween. */
class OverlayPart : LandscapePart("overlay") {
    private val quad = Quad().also {
        // Black and fully transparent at first, so the veil shows nothing until the tween raises
        // alpha.
        it.color = 0
        it.alpha = 0f
    }
    private val fadeTween = Tween({ quad.alpha }, { quad.alpha = it })

    fun getFadeTween(): Tween = fadeTween

    fun setSize(width: Float, height: Float) = quad.setSize(width, height)

    override fun doInit() {
        getContainer().addChild(quad)
    }

    override fun doDispose() {
        // The tween is disposed with the part.
        fadeTween.dispose()
    }
}
