/*
 * Plays a fixed four-step bench sleep on a BenchScene (A) alongside four grandma nap steps on a
 * GrandmaScript (B), each step followed by a barrier. B's callback keeps its script actor's
 * pseudo-Z one above a's actor, and onFinish writes NaN back to b's actor.
 */
package village

import app.scene.base.ActionContext
import app.actor.action.BarrierCommand
import app.actor.action.EndCommand
import grandma.GrandmaScript
import app.scene.grandpadog.BenchScene

class BenchSleepRoutine(a: ActionContext, b: ActionContext, startNow: VillageRoutine.StartNow) : VillageRoutine(a, b, startNow) {


    override fun onFinish() {
        b.actor.setPseudoZ(Float.NaN)
    }

    override fun fillA(s: ActionContext) {
        require(s is BenchScene)
        // sleepSteps is read at indices 0 to 3. With the finish barrier, A queues five barriers,
        // the same count as B's four step barriers plus its closing one.
        repeat(4) { i ->
            s.addCommand(s.BenchAction(BenchScene.sleepSteps[i]))
            s.addCommand(BarrierCommand())
        }
        s.addCommand(s.BenchAction("bench/bench_sleep_finish"))
        s.addCommand(BarrierCommand())
        s.addCommand(EndCommand())
    }

    override fun fillB(s: ActionContext) {
        s.addCallback {
            setShadowZAbove(s, this)
        }
        require(s is GrandmaScript)
        repeat(4) { i ->
            s.addCommand(s.GrandmaAction(GrandmaScript.napSteps[i]))
            s.addCommand(BarrierCommand())
        }
        s.addCommand(BarrierCommand())
        s.addCommand(EndCommand())
    }

    private fun setShadowZAbove(script: ActionContext, routine: BenchSleepRoutine) {
        script.actor.setPseudoZ(routine.a.actor.getWorldZ() + 1)
    }
}
