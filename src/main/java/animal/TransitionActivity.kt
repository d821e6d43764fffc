/*
 * Moves an animal to the level above or below it by queueing a ZTransitionAction between the
 * current level's transition points at the new level's z. When the activity finishes, it records
 * the new level on the animal. Going up from the backyard is reported and raises an error.
 */
package animal

import app.actor.action.ZTransitionAction
import app.scene.base.ActionContext
import app.scene.base.ScriptResult
import errors.ErrorReporter
import landscape.LandscapeInfoHelper
import landscape.LandscapeInfoHelper.LevelId
import app.script.ScriptBase

class TransitionActivity(private val animal: Animal, private val direction: Int) : ActionContext("transition", animal) {
    override fun resolveActivity(activityId: String): ScriptResult {
        // Unlike the walking activities, which return PASS, this activity returns REJECT for every
        // activity id.
        return ScriptResult.REJECT
    }

    override fun doStart() {
        // Direction 3 moves up a level, 4 moves down.
        when (direction) {
            3 -> {
                if (animal.currentLevel.levelId.code == LevelId.BACKYARD.code) {
                    ErrorReporter.putString("animal", animal.toString())
                    ErrorReporter.putString("animal.name", animal.name)
                    error("up from backyard")
                }
                val upperLevel = animal.currentLevel.upperLevel
                // The current level must define an upper transition; otherwise checkNotNull throws
                // IllegalStateException.
                val transition = checkNotNull(animal.currentLevel.upperTransition)
                addCommand(ZTransitionAction(transition.from, "motion", upperLevel.z, transition.to))
                onFinish { h -> exitLevel(this, upperLevel, h) }
            }
            4 -> {
                val lowerLevel = animal.currentLevel.lowerLevel
                val transition = checkNotNull(animal.currentLevel.lowerTransition)
                addCommand(ZTransitionAction(transition.from, "motion", lowerLevel.z, transition.to))
                onFinish { h -> enterLevel(this, lowerLevel, h) }
            }
            else -> error("Unexpected direction=$direction")
        }

        // finish is called only after the transition command and the level-update callback have
        // been registered.
        finish()
    }

    private fun enterLevel(context: ActionContext, newLevel: LandscapeInfoHelper, h: ScriptBase) {
        // Stores the lower level as the current one; exitLevel does the same for the upper level.
        animal.levelId = newLevel.levelId
    }

    private fun exitLevel(context: ActionContext, newLevel: LandscapeInfoHelper, h: ScriptBase) {
        animal.levelId = newLevel.levelId
    }
}
