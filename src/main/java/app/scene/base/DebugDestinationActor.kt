/*
 * Places a half-transparent circle marker of radius 5 as a landscape actor named debugDestination,
 * with z-order updating enabled.
 */
package app.scene.base

import landscape.LandscapeView
import rs.lib.mp.pixi.CircleGraphics
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class DebugDestinationActor(landscape: LandscapeView) : LandscapeActor(landscape.getActorView(), createMarker()) {
    init {
        name = "debugDestination"
        isZOrderUpdateEnabled = true
    }

    companion object {

        private fun createMarker(): CircleGraphics {
            val target = CircleGraphics()
            target.color = 0x4e8c
            target.alpha = 0.5f
            target.setRadius(5f)
            return target
        }
    }
}
