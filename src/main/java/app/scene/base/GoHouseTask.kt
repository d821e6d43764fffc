package app.scene.base

import app.actor.action.DogIdleTask
import app.actor.action.PauseTask
import app.spine.SpineActor
import yo.nativeland.village.human.DogControlTask
import yo.nativeland.village.human.Human

/**
 * The actor must be a Human or the cast throws; the dog idles, resets and then pauses.
 */
class GoHouseTask(actor: SpineActor) : DogControlTask("goHouse", actor as Human) {

    override fun fillTasks() {
        add(DogIdleTask())
        add(human.createResetAction())
        add(PauseTask())
    }
}
