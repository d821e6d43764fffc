package cat.script

import animal.ActorPose
import animal.Animal
import animal.AnimalBehavior
import app.actor.action.Command
import app.scene.base.ActionContext
import app.scene.base.ScriptResult
import app.script.ScriptBase
import yo.lib.mp.gl.landscape.core.ActorView

/**
 * Lets code name the actor as Cat.
 */
typealias Cat = CatActor

/** The village cat: on each idle tick it picks a level and walks in (CatGrandmaPlayScript). */
class CatActor(view: ActorView) : Animal(view) {
    init {
        name = "cat"
        assetName = "cat"
        atlasName = "cat"
        skinNames = arrayOf("cat.skel")
        idleAnimation = "walk/0"
        setScale(0.09374999f)
        walkSpeed = 110f
        runSpeed = 380f
    }

    override fun createPoseAction(pose: ActorPose): Command = CatChangePoseScript(pose)

    override fun getInitialAction(): AnimalBehavior = StandingIdleScript(this)

    override fun onPlayTick(deltaTime: Float) {
        loadIfNeeded {
            // after a visit that ended with the cat hidden: shown again, out of sight until its walk in
            if (!shown) { show(); isVisible = false }
            // updateBehavior runs before runScript, so the level is chosen before the script
            // starts.
            CatGrandmaPlayScript(this).also { it.updateBehavior(); runScript(it) }
        }
    }

    override fun isRequestAllowed(request: String): Boolean =
        (getScript() as? ActionContext)?.checkRequest(request) == ScriptResult.ACCEPT

    override fun doScriptFinish(s: ScriptBase) {
        // A cancelled script schedules no next tick. Only a script that ends by itself keeps the
        // cycle going.
        if (!s.isCancelled) scheduleDelayedTick()
    }

    /**
     * Starts the tick cycle. Later ticks come from doScriptFinish.
     */
    fun start() = scheduleDelayedTick()
}
