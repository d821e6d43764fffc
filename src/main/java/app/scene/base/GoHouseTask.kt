package app.scene.base

import app.actor.action.DogIdleTask
import app.actor.action.PauseCommand as PauseTask
import app.spine.SpineActor
import actor.VillageActor as Human
import app.scene.base.ActorScript as DogControlTask

/**
 * The actor must be a Human or the cast throws; the dog idles, resets and then pauses.
 */
class GoHouseTask(actor: SpineActor) : DogControlTask("goHouse", actor as Human) {

    override fun fillTasks() {
        addCommand(DogIdleTask())
        addCommand((actor as Human).createResetAction())
        addCommand(PauseTask())
    }
}
