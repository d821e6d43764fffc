/*
 * Drives the cat's visit to a level. updateBehavior picks the level and then either enters or
 * waits on the task queue. onStart and onEnter hook up the exit and road events, and onEnter
 * places the cat at any pending target. onIdle walks to a gate or leaves, and resolveActivity
 * takes the grandma play request at the tree.
 */
package cat.script

import animal.GoTargetActivity
import landscape.LandscapeInfoHelper.LevelId
import util.RandomUtils
import app.scene.base.ActorScript
import app.scene.base.ActorTarget
import app.scene.base.ScriptResult
import app.scene.base.Target
import app.spine.SpineActor
import app.task.TaskQueue
import kotlin.random.Random
import rs.core.p
import rs.lib.mp.gl.actor.ActorEvent
import village.CatPlayScene

class CatGrandmaPlayScript(actor: SpineActor) : CatScriptBase(actor), TaskQueue.Listener {
    /**
     * Set through setPendingAction before entry; onEnter places the cat there and, for an
     * ActorTarget, runs its task.
     */
    private var pendingAction: Target? = null
    private val eventBus get() = taskQueue
    private val world get() = landscape
    private val spineActor get() = actor

    fun setPendingAction(action: Target?) {
        pendingAction = action
    }

    fun updateBehavior() {
        var locationId: LevelId
        val bowl = world.milkBowl
        // Because && binds before ||, a queued grandma_bench chooses BENCH even with no bowl
        // attached; an attached bowl with food chooses it too.
        locationId = if (bowl.isAttached && bowl.hasFood() || landscape.taskQueue.has("grandma_bench")) {
            LevelId.BENCH
        } else if (landscape.taskQueue.has("fishing")) {
            LevelId.TREE
        } else RandomUtils.pick(landscape.locationInfos).levelId
        animal.levelId = locationId
        direction = if (Random.nextBoolean()) 1 else 2
        // In the backyard, half the time the script registers with the task queue and returns
        // without entering.
        if (currentLevelId == LevelId.BACKYARD) {
            if (Random.nextFloat() < 0.5f) {
                landscape.taskQueue.register(this)
                return
            }
        }
        enterFromLeft()

    }

    override fun onEvent(e: Any) {
        handleEvent(e as TaskQueue.Event)
    }

    /**
     * Only "beware_road" is acted on, by checking whether the cat would walk off the edge; other
     * names only reach the optional log.
     */
    fun handleEvent(event: TaskQueue.Event) {
        if (isLogging || actor.isDebugLogging) p("===" + actor.name + ".onEvent(" + event.name + ")")
        when (event.name) {
            "beware_road" -> {
                checkWalkOffEdge()
            }
        }
    }

    fun onExited(e: ActorEvent) {
        finish()
    }

    override fun onStart() {
        eventBus.register(this)
        spineActor.onExit.add(::onExited)
    }

    protected override fun onEnter() {
        // Once entered, the script subscribes to road warnings and drops the exit listener added
        // in onStart.
        taskQueue.register("beware_road", this)
        spineActor.onExit.remove(::onExited)
        actor.clearAnimationTracks()
        pendingAction?.let { action ->
            animal.levelId = action.level
            val placement = action.resolveWithZ(this)
            // resolveWithZ gives the position as first and the facing as second.
            actor.setWorldPositionXZ(placement.first)
            actor.setDirection(placement.second)
            if (action is ActorTarget) {
                runScript(action.createTaskFor(cat))
            }
        }
    }

    override fun onIdle() {
        // A hidden actor has nothing left to do, so the script ends.
        if (!actor.shown) {
            finish()
            return
        }
        val img = findGate()
        if (img != null && img.isAvailable()) {
            runScript(GoTargetActivity(animal, img))
        } else {
            exitScreen()
            return
        }
    }

    override fun resolveActivity(activityId: String): ScriptResult {
        // A cat already busy with an activity refuses any new one; any other request, or play away
        // from the tree, passes.
        if (cat.hasActivity()) {
            return ScriptResult.REJECT
        }
        if ("play_cat_grandma" == activityId && cat.levelId == LevelId.TREE) {
            val context = world.interactions.current as CatPlayScene
            cat.pendingActivity = activityId
            // Interrupt whatever the cat is currently doing before going to play
            (currentChild as? ActorScript)?.interrupt()
            // its own walk as well: left queued, it would resume after the play with the play's clip, which does not move
            commandQueue.clear()
            // Clearing the activity on finish lets the next request past the hasActivity check.
            runScript(GoTargetActivity(cat, context.CatPlayContext()).apply { onFinish { cat.clearActivity() } })

            return ScriptResult.ACCEPT

        }
        return ScriptResult.PASS
    }

    override fun finish() {
        super.finish()
        p("ScriptCatWander.finish(), isSpawned=" + actor.shown + ", commandProcessor.isEmpty=" + commandQueue.isEmpty())
    }


}
