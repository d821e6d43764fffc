/*
 * Runs a Mona Lisa scene. The A script, a GrandmaActionScene, plays a randomized painting sequence
 * and then moves. The B script, a GrandmaScript, starts a pose, waits and reacts twice. Each side
 * queues exactly one barrier: before A's finish and before B's wait.
 */
package village

import app.scene.base.ActionContext
import app.actor.action.BarrierCommand
import app.actor.action.EndCommand
import app.actor.action.MoveAction
import app.actor.action.WaitCommand
import app.scene.grandpadog.GrandmaActionScene
import grandma.GrandmaScript
import random.RandomSource

class GrandmaMonaLisaScene(a: ActionContext, b: ActionContext, startNow: VillageRoutine.StartNow) : VillageRoutine(a, b, startNow) {
    override fun fillB(s: ActionContext) {
        if (s !is GrandmaScript) throw IllegalArgumentException("grandma on bench expected")
        s.addCommand(s.GrandmaAction("monalisa/start"))
        s.addCommand(s.GrandmaAction("monalisa/idle"))
        s.addCommand(BarrierCommand())
        s.addCommand(WaitCommand(3000))
        s.addCommand(s.GrandmaAction("monalisa/reaction"))
        s.addCommand(s.GrandmaAction("monalisa/reaction"))
        s.addCommand(EndCommand())
    }

    override fun fillA(s: ActionContext) {
        require(s is GrandmaActionScene)
        val grandma = s
        s.addCommand(grandma.MonaLisaAction("artist/monalisa/start"))
        // Each of the six steps may add its extra animation first when nextInt(3) returns 0, so A
        // queues between 9 and 15 MonaLisaActions. extraAnims must reach index 6.
        repeat(6) { i ->
            if (RandomSource.nextInt(3) == 0) {
                s.addCommand(grandma.MonaLisaAction(GrandmaActionScene.extraAnims[i]))
            }
            s.addCommand(grandma.MonaLisaAction(GrandmaActionScene.mainAnims[i]))
        }
        s.addCommand(grandma.MonaLisaAction(GrandmaActionScene.extraAnims[6]))
        s.addCommand(BarrierCommand())
        s.addCommand(grandma.MonaLisaAction("artist/monalisa/finish"))
        s.addCommand(MoveAction(9, MoveAction.MoveKind.MOVE))
        s.addCommand(EndCommand())
    }
}
