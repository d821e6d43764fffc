/*
 * Idle behaviour for a standing cat. On entry it may start a look-around; each idle starts one of
 * two actions and may then play the default idle clip and end.
 */
package cat.script

import animal.ActorPose
import util.RandomUtils
import app.scene.base.ScriptResult
import cat.script.FirstAction
import cat.script.SecondAction
import kotlin.random.Random

internal class StandingIdleScript(cat: Cat) : CatScriptBase(cat) {

    private var chanceThreshold = 0.5f

    private var enabled = true

    private fun startFirstAction(context: StandingIdleScript) {
        runScript(FirstAction(context.cat))
    }

    private fun startSecondAction(context: StandingIdleScript) {
        runScript(SecondAction(context.cat))
    }


    fun setEnabled(value: Boolean) {
        enabled = value
    }

    override fun resolveActivity(activityId: String): ScriptResult {
        return ScriptResult.PASS
    }

    override fun onEnter() {
        // When disabled or not standing, entry does nothing; otherwise a look-around runs half the
        // time.
        if (!enabled || cat.pose != ActorPose.STAND) {
            return
        }

        if (Random.nextFloat() < 0.5f) {
            runScript(LookAroundScript(actor))
        }
    }

    override fun onIdle() {
        RandomUtils.pickWeighted(
            0.5f to { this.startFirstAction(this) },
            0.5f to { this.startSecondAction(this) }
        )
        // With chanceThreshold at 0.5, about half of the idles end the script right after the
        // chosen action starts.
        if (Random.nextFloat() < chanceThreshold) {
            startIdle()
        }
    }

    /** Plays the idle clip, and the standing idle ends with it: as the dog's idle does, so that a chill's rest ends. */
    private fun startIdle() {
        playAnimation("idle/default")
        finish()
    }
}
