/*
 * Targets the off-viewport x in the actor's direction on its level; a non-Animal actor makes the
 * cast throw.
 */
package app.scene.base

import app.spine.SpineActor
import animal.Animal

class AnimalTarget(
    private val actor: SpineActor
) : Target() {
    init {
        x = actor.getOffViewportWorldX(actor.direction)
        val animal = actor as Animal
        level = animal.levelId
    }
}
