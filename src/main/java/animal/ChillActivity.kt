/*
 * Walks an animal to a target in stages: while it is more than 250 units away horizontally, it may
 * first stroll a random distance toward the target, play its default action, and then decide
 * again. Each walk runs as a child GoTargetActivity, and phase tells the next tick whether to idle
 * or to finish.
 */
package animal

import app.scene.base.ScriptResult
import app.scene.base.Target
import app.spine.SpineActor
import kotlin.math.abs
import kotlin.random.Random

internal class ChillActivity(animal: Animal, private val target: Target) : AnimalActivity("chill", animal) {
    private enum class ChillPhase { CHILL, TARGET }

    private var phase: ChillPhase? = null
    private var chillDone = false
    private var firstFrame = true
    private var startX = Float.NaN
    private var startZ = Float.NaN
    private var speed = 0.1f
    private val displayObject get() = actor

    override fun resolveActivity(activityId: String): ScriptResult {
        return ScriptResult.PASS
    }

    override fun doStart() {
        motion.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        startX = displayObject.worldX
        this.startZ = displayObject.worldZ

        setPose(ActorPose.STAND)
    }

    override fun doTick() {
        when (phase) {
            ChillPhase.TARGET -> {
                phase = null
                finish()
                return
            }
            ChillPhase.CHILL -> {
                phase = null
                // After a partial walk, the animal's default action plays (if it has one) before
                // the next decision; without one, the tick falls through and decides again at
                // once.
                animal.getDefaultAction()?.let {
                    runScript(it)
                    setPose(ActorPose.STAND)
                    return
                }
            }
            else -> {}
        }

        if (chillDone) {
            startTargetWalk()
            return
        }

        val x = displayObject.worldX
        val localDist = abs(target.x - x)

        // Far from the target: first stroll a random distance toward it.
        if (localDist > 250) {
            val speed = speed
            if (speed != 0f) {
                val variableCycleCount = 1000f
                // With speed 0.1 this is 200 / 0.1 = 2000, so cycleCount below lies in [50, 2000);
                // a speed of 0.01 or less uses the 1000 fallback.
                val timeCycleCount = if (speed > 0.01) 200 / speed else variableCycleCount

                val finalCycleCount = timeCycleCount.coerceAtLeast(50f) - 50

                val cycleCount = 50 + finalCycleCount * Random.nextFloat()
                val travelDistance = abs(target.x - x)
                // Example: a distance of 800 and a random draw of 0.2 give 50 + 1950 * 0.2 = 440 <
                // 800, so the animal strolls 440 units; a cycleCount of 800 or more walks straight
                // to the target.
                if (cycleCount < travelDistance) {
                    startChillWalk(cycleCount)
                    return
                }
            }
        }

        startTargetWalk()
    }

    private fun startChillWalk(cycleCount: Float) {
        phase = ChillPhase.CHILL

        val x = actor.worldX + Math.signum(target.x - actor.worldX) * cycleCount
        val z = interpolateZ(x)
        val target = Target(x, z).apply {
            isEnabled = true
            isFlipped = true
        }
        runScript(GoTargetActivity(animal, target))
    }

    private fun startTargetWalk() {
        phase = ChillPhase.TARGET
        runScript(GoTargetActivity(animal, target))
    }

    // Z on the line from the start point to the target at the given x.
    private fun interpolateZ(x: Float): Float {
        // Example: start (0, 10), target (1000, 30) and x = 500 give 10 + 500 * 20 / 1000 = 20.
        if (startZ == target.z) return startZ

        return startZ + (x - startX) * (target.z - startZ) / (target.x - startX)
    }
}
