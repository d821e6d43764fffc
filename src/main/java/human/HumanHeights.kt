package human

import app.scene.base.HumanTarget

/** Seat heights of the humans on the bench (the dog's second bench offset is this + 18). */
object HumanHeights {
    /**
     * A target missing from this map has no seat height; heights[target] returns null for it.
     */
    val heights = mapOf(HumanTarget.GRANDPA to 82f, HumanTarget.GRANDMA to 79.5f)
}
