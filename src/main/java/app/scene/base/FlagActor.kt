/*
 * Builds a flag as a landscape actor named flag: a quad 1 wide and 20 high, both multiplied by the
 * view's scale.
 */
package app.scene.base

import yo.lib.mp.gl.landscape.core.ActorView
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class FlagActor(view: ActorView) : LandscapeActor(view, createFlag(view)) {
    init {
        isZOrderUpdateEnabled = true
        name = "flag"
    }

    companion object {
        private fun createFlag(view: ActorView): Quad {
            val flag = Quad()
            flag.setWidth(1 * view.getScale())
            flag.setHeight(20 * view.getScale())
            flag.color = 0xaf1900
            // Pivot at bottom centre, so the flag stands upright on its position point.
            flag.pivotX = flag.getWidth() / 2f
            flag.pivotY = flag.getHeight()
            return flag
        }
    }
}
