package app.balloon

import random.RandomSource
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.Container

/**
 * A hot-air balloon over the sky: it drifts with the wind, rises or sinks slowly, lands on the land
 * line when it may, and (Actor2d) leaves and disposes itself once out of bounds. Fiesta balloons get
 * their upward speed from the layer.
 */
class Balloon(private val layer: BalloonLayer, dob: Container) : Actor2d(dob) {
    var followsWind = false
    var canLand = false
    var isFiesta = false
    var isLanded = false
        private set
    /**
     * NaN until the first tick picks a random drift, which then stays fixed for this balloon.
     */
    private var driftY = Float.NaN

    init {
        name = "balloon"
        // A depth before the layer places it, so its projected size is known from the start.
        worldZ = layer.worldSize.center()
    }

    override fun tick(deltaMs: Long) {
        if (isLanded) return
        val scale = layer.getVectorScale()
        // Wind speed times 4, scaled, replaces vx on every tick.
        if (followsWind) vx = layer.getContext().getWindSpeed() * 4 * scale
        if (!isFiesta) {
            // Picked once: (0..1)×8−5 gives a value from −5 to 3, times the vector scale.
            if (driftY.isNaN()) driftY = (RandomSource.nextFloat() * 8 - 5) * scale
            vy = driftY
        }
        super.tick(deltaMs)
        val landY = layer.getRootView().getLandY()
        // Lands only with vy > 0, a known land line and screenY at or beyond it.
        if (canLand && vy > 0 && !landY.isNaN() && screenY >= landY) {
            isLanded = true
            vx = 0f
            vy = 0f
        }
    }
}
