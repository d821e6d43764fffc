/*
 * Pairs a BenchScene (A) with a GrandmaScript (B) for a nap on the bench. The flags persist
 * between fills. B's first fill plays the sleep start and the idles. Its second fill plays the
 * finish and sets sleeping, and only then does A's next fill end instead of queuing another stand.
 */
package village

import app.scene.base.ActionContext
import app.actor.action.EndCommand
import app.scene.grandpadog.BenchScene
import grandma.GrandmaScript
import random.RandomSource

class BenchNapRoutine(a: ActionContext, b: ActionContext, startNow: VillageRoutine.StartNow) : VillageRoutine(a, b, startNow) {
    private var sleeping = false
    private var napStarted = false


    override fun onFinish() {
        a.actor.setPseudoZ(Float.NaN)
    }

    override fun fillA(s: ActionContext) {
        require(s is BenchScene)
        s.addCallback {
            setShadowZAbove(s, this)
        }

        if (sleeping) {
            s.addCommand(EndCommand())
        } else {
            s.addCommand(s.BenchStandAction())
        }
    }

    override fun fillB(s: ActionContext) {
        require(s is GrandmaScript)
        if (napStarted) {
            s.addCommand(s.GrandmaAction("bench/sleep_finish"))
            s.addCommand(EndCommand())
            sleeping = true
        } else {
            s.addCommand(s.GrandmaAction("bench/sleep_start"))
            // The loop below is inclusive, so it queues randCount + 1 idles, e.g. 6 when randCount
            // is 5.
            val randCount = RandomSource.nextInt(5, 7)
            for (i in 0..randCount) {
                s.addCommand(s.GrandmaAction("bench/sleep_idle"))
            }
            napStarted = true
        }
    }

    private fun setShadowZAbove(script: ActionContext, routine: BenchNapRoutine) {
        script.actor.setPseudoZ(routine.b.actor.getWorldZ() + 1)
    }

}
