package app.scene.base

import app.actor.action.DogIdleTask
import app.actor.action.PauseCommand
import app.spine.SpineActor
import actor.VillageActor
import app.scene.base.ActorScript

/**
 * The actor must be a VillageActor or the cast throws; the dog idles, resets and then pauses.
 */
class GoHouseTask(actor: SpineActor) : ActorScript("goHouse", actor as VillageActor) {

    override fun fillTasks() {
        addCommand(DogIdleTask())
        addCommand((actor as VillageActor).createResetAction())
        addCommand(PauseCommand())
    }
}
