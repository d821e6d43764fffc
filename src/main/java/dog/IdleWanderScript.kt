/*
 * An idle filler. At start, a coin flip either plays a walk start with a peeing or shake-off clip
 * and ends, or keeps the script running. Each idle tick runs one of four sub-behaviors, chosen by
 * weight, then ends with chance threshold. Every activity request passes to other handlers.
 */
package dog

import app.scene.base.ScriptResult
import app.spine.SpineActor
import dog.PlayLie
import dog.PlayScratch
import dog.PlaySit
import random.RandomSource
import util.RandomUtils
import dog.PlayWander

class IdleWanderScript(actor: SpineActor): DogBehavior(actor) {
    private var threshold = .5f

    override fun resolveActivity(activityId: String): ScriptResult {
        return ScriptResult.PASS
    }

    override fun onStart() {
        // On the other half, the script stays running and work starts in onIdle.
        if (RandomSource.instance.nextFloat() < .5f) {
            startWalk()
            finish()
        }
    }

    private fun startWalk() {
        playAnimation("walk/start")

        // Equal weights, so peeing and shaking off are each picked at the same rate.
        RandomUtils.pickWeighted(
            .5f to { playPeeing(this) },
            .5f to { playShakeOff(this) }
        )
    }

    private fun playPeeing(s: IdleWanderScript) {
        s.playAnimation("idle/peeing")
    }

    private fun playShakeOff(s: IdleWanderScript) {
        s.playAnimation("idle/shakes_off")
    }


    override fun onIdle() {
        // The relative weights are 0.5, 0.5, 0.5 and 0.2, so scratching is picked less often than
        // each of the other three.
        RandomUtils.pickWeighted(
            .5f to { startWanderIdle(this) },
            .5f to { startSitIdle(this) },
            .5f to { startLieIdle(this) },
            .2f to { startScratchIdle(this) }
        )

        // A script that does not finish here picks another sub-behavior on its next idle tick.
        if (RandomSource.instance.nextFloat() < threshold) {
            finish();
        }
    }

    private fun startWanderIdle(s: IdleWanderScript) {
        s.runCommand(PlayWander(s.dog));
    }

    private fun startSitIdle(s: IdleWanderScript) {
        s.runCommand(PlaySit(s.dog));
    }

    private fun startLieIdle(s: IdleWanderScript) {
        s.runCommand(PlayLie(s.dog));
    }

    private fun startScratchIdle(s: IdleWanderScript) {
        s.runCommand(PlayScratch(s.dog));
    }
}
