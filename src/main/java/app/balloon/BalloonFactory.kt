package app.balloon

import random.RandomSource
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.context.LandscapeContext

/** Paints a new "YoBalloon" symbol: its envelope and stripe parts get random colours of a palette. */
class BalloonFactory(context: LandscapeContext) {
    fun decorate(dob: Container) {
        for (part in dob.getChildren()) {
            val name = part.name ?: continue
            // Only parts named envelope* or stripe* are painted; unnamed and other parts keep
            // their colours.
            if (name.startsWith("envelope") || name.startsWith("stripe")) {
                part.color = COLORS[RandomSource.nextInt(COLORS.size)]
            }
        }
    }

    private companion object {
        /**
         * Each part picks its colour independently, so parts may share a colour.
         */
        val COLORS = intArrayOf(0xe53935, 0xfdd835, 0x1e88e5, 0x43a047, 0xfb8c00, 0x8e24aa, 0xffffff)
    }
}
