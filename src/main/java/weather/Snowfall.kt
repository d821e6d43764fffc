package weather

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Stage

/**
 * Snow on a tree in a snowy landscape: an actor placed in world units at a distance (for haze).
 * No snow art is served, so its content is an empty container named "snowfall".
 */
class Snowfall(stage: Stage?) : Actor2d(Container().also { it.name = "snowfall" }) {
    // Kept for haze; this class only stores it.
    private var distanceMeters = 0f

    fun setDistanceMeters(value: Float) {
        distanceMeters = value
    }
}
