/*
 * Shared behaviour for the cat's scripts. It randomises walk speed and tunes the crossfade times
 * between clips. Through createGate it picks the next place by level: the milk bowl or grandma at
 * the bench, fishing or tree shake at the tree, or an exit in the backyard. It also eases z while
 * settling and clears post-update listeners after each flush.
 */
package cat.script

import animal.AnimalBehavior
import animal.TargetScriptAnimal
import platform.AppConfig
import math.AngleUtils
import landscape.LandscapeInfoHelper.LevelId
import app.scene.base.ActorTarget
import app.scene.base.ExitTarget
import app.spine.SpineActor
import hash.NameHashes
import time.TimeUtil
import kotlin.math.exp
import kotlin.random.Random

abstract class CatScriptBase(actor: SpineActor) : AnimalBehavior("cat", actor) {
    private val eventBus get() = taskQueue
    private val world get() = landscape

    companion object {
        val sitIdleAnimations = NameHashes.names("sit/idle_", 5, 1)

        private val sitTracksPath = "sit/tracks"

        private val sitHeadTrackPath = "$sitTracksPath/head"

        private val sitTailTrackPath = "$sitTracksPath/tail"

        val lieIdleAnimations = NameHashes.names("lie/rest/idle_", 4, 1)
    }

    init {
        // nextFloat lies in [0, 1), so the multiplier lands in [0.9, 1.1); a roll of 0.5 gives
        // 1.0.
        actor.speedMultiplier = Random.nextFloat() * 0.2f + 0.9f
        motion.speed = 2f
    }

    val cat: Cat
        get() = actor as Cat

    /**
     * Listed clip pairs get short fixed crossfades, such as 0.1 s from walk/0 to walk/turn; the
     * two scene endings cut with 0, and everything else uses the parent's duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return when {
            cur == "walk/0" && next == "walk/turn" -> 0.1f
            cur == "run/0" && next == "run/turn" -> 0.1f
            cur.startsWith("idle/") && next == "walk/start" -> 0.3f
            cur == "walk/stop" && next.startsWith("idle/") -> 0.4f
            cur == "walk/0" && next.startsWith("idle/") -> 0.25f
            cur.startsWith("idle/") && next == "walk/0" -> 0.25f

            cur == "scene/grandma_pet/end" -> 0f
            cur == "scene/fisher/fishing_busted" -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    // Exit through the backyard on the spawn side, with a small chance
    private fun findBackyardAction(): ActorTarget? {
        val target = ExitTarget()
        target.level = LevelId.BACKYARD
        target.nodeId = if (direction == 1) 11 else 15
        target.xOffset = (AngleUtils.sign(direction) * (30 + actor.width))
        // The exit is returned only when it is ahead of the cat and a 20% roll passes.
        return if (target.isAhead(this) && Random.nextFloat() < 0.2f) target else null
    }

    /**
     * Checks in priority order: a stocked bowl that is available, then grandma at the bench, then
     * an empty bowl not visited lately.
     */
    private fun findBenchAction(): TargetScriptAnimal? {
        val milkBowl = world.milkBowl
        if (eventBus.has("milk_bowl") && milkBowl.hasFood()) {
            val milkBowlScript = MilkBowlScript(this)
            if (milkBowlScript.isAvailable()) {
                return milkBowlScript
            }
        }

        // The wait is re-rolled on each call: a roll of 42 needs more than 42000 ms since the last
        // bench visit, and debug skips the wait.
        if (taskQueue.has("grandma_bench") && (TimeUtil.now() - landscape.gameTimes.lastBenchVisit() > Random.nextInt(10, 100) * 1000L || AppConfig.isDebug)) {
            return BenchGrandmaScript(this)
        }

        if (eventBus.has("milk_bowl") && !milkBowl.hasFood() && TimeUtil.now() - world.gameTimes.lastMilkBowlVisit() > Random.nextInt(
                30,
                60
            ) * 1000L
        ) {
            return MilkBowlScript(this)
        }

        return null
    }

    override fun createGate(): ActorTarget? {
        // The bench branch returns whatever findBenchAction gives, null included; the tree branch
        // falls through to null when neither target applies.
        if (currentLevelId == LevelId.BENCH) {
            return findBenchAction()
        } else if (currentLevelId == LevelId.TREE) {
            val fishingTreeScript = FishingTreeScript(this)
            if (fishingTreeScript.isAvailable()) {
                return fishingTreeScript
            }

            val treeShakeScript = TreeShakeScript(this)
            if (!eventBus.has("tree_shake") && Random.nextFloat() < 0.5f && treeShakeScript.isAhead(this)) {
                return treeShakeScript
            }

        }

        if (currentLevelId == LevelId.BACKYARD) {
            return findBackyardAction()
        }

        return null
    }

    override fun flushPostUpdate() {
        super.flushPostUpdate()
        // Listeners are dropped after the parent flush, so each must be added again for the next
        // update.
        spineObject.onPostUpdate.removeAll()
    }

    private var settleTime = 0f
    private var settleZ = 0f

    override fun updateSettle(dt: Long) {
        super.updateSettle(dt)
        val t = dt * 0.001f
        // Eases the actor's z towards settleZ while the settle time runs
        if (settleTime > 0) {
            settleTime -= t
            // Rate 2 per second: a 16 ms frame gives alpha of about 0.968, which closes about 3%
            // of the gap to settleZ.
            val alpha = exp(-t * 2f)
            actor.setWorldZ(settleZ + (actor.worldZ - settleZ) * alpha)
        }

    }

}
