package animal

import app.spine.SpineActor
import landscape.LandscapeView

/** A step of an animal's behaviour that its parent runs as a child script. */
abstract class AnimalActivity(id: String, actor: SpineActor) : AnimalBehavior(id, actor) {
    /** Bit 1: start from the target's placement instead of walking there. */
    var runFlags: UInt = 0u

    /**
     * Resolved from the actor's landscape on each access, not cached.
     */
    val scene: LandscapeView get() = actor.landscape.getView()
}
