/*
 * Base for animal actors on the village landscape. It tracks the level the animal stands on, its
 * pose and its current behavior, and leaves pose and initial actions to subclass overrides.
 * Setting levelId notifies listeners and moves worldZ to that level's depth through the level
 * store.
 */
package animal

import app.actor.action.Command
import yo.lib.mp.gl.landscape.core.ActorView
import landscape.LandscapeInfoHelper
import level.LevelStore
import math.Interpolation
import app.scene.base.ActionContext
import app.scene.base.VillageLifePart
import app.scene.base.VillageLandscape
import app.spine.SpineActor
import app.spine.SpineActor.InertiaMode
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject

abstract class Animal : SpineActor {
    var behavior: ActionContext? = null
    var active = false
    var levelSpec: LevelSpec? = null
    private val levelChanged = EventDispatcher<LandscapeInfoHelper.LevelId>()
    var levelId: LandscapeInfoHelper.LevelId = LandscapeInfoHelper.LevelId.UNDEF
        set(value) {
            // The early return means listeners fire and worldZ moves only on a real level change.
            if (field == value) return
            field = value
            levelChanged.dispatch(value)
            // This runs after the field is assigned, so currentLevel already resolves the new id.
            worldZ = currentLevel.z
        }
    var pose: ActorPose = ActorPose.STAND
        set(value) {
            if (field == value) return
            field = value
        }

    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.context.spineManager))

    constructor(view: ActorView, body: DisplayObject) : super(view, body) {
        sideSpeed = 1f
        pivotRadius = 1f
        arrivalDistance = 1f
        pivotDistance = 1f
    }

    override fun resetRotation() {
        val tracks = this.trackNames
        val animationName = tracks[0]
        // The rotation index is resolved only while track 0 plays the default animation's
        // 'default' or '0' clip; any other clip, such as a turn, resets it to 0.
        this.rotationState  = if (animationName == getDefaultAnimation() + "/default" || animationName == getDefaultAnimation() + "/0") {
            resolveRotationIndex()
        } else {
            0
        }
    }

    fun getPoseAction(pose: ActorPose): Command {
        return createPoseAction(pose)
    }

    fun getDefaultAction(): AnimalBehavior? {
        return getInitialAction()
    }

    /**
     * Animals without poses throw here, so a pose request on them fails at once.
     */
    protected open fun createPoseAction(pose: ActorPose): Command {
        throw IllegalStateException("Poses aren't supported by this animal")
    }

    protected open fun getInitialAction(): AnimalBehavior? = null

    /**
     * Returns 0 when the script is not an AnimalBehavior. Example: velocity 2, clip duration 1 and
     * speed scale 1 give 1 × 1.5 × multiplier 1 = 1.5, or 2.025 with inertia.
     */
    protected fun calculateAnimDistance(animName: String, velocity: Float, multiplier: Float): Float {
        val behavior = script as? AnimalBehavior ?: return 0f
        val speed = velocity * 0.5f
        val duration = spineObject.state.getAnimationDuration(animName) * behavior.getSpeedScale(0, animName) + 0.5f
        // A duration no longer than the 0.5 padding means the clip had no length.
        if (!(duration > 0.5f + 1e-6f)) {
            throw IllegalStateException("probably animation $animName not found")
        }
        val base = speed * duration * multiplier
        return when (behavior.motion.inertiaMode) {
            InertiaMode.INERTIA -> base * 1.35f
            InertiaMode.NO_INERTIA -> base
        }
    }

    val currentLevel: LandscapeInfoHelper
        get() = levelStore[levelId]

    val levelStore: LevelStore
        get() = villageModel.seasonController

    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    val villageModel: VillageLifePart
        get() = villageLandscape.lifePart

    /**
     * During the walk/run blend clips the speed eases between walk speed (scaled by
     * speedMultiplier) and run speed along a smoothstep of the progress. At progress 0.5 it sits
     * halfway.
     */
    override fun computeAnimationSpeed(name: String, progress: Float): Float {
        // Only the walk side is scaled. Example: walk 2, multiplier 1.5 and run 6 make walk_run go
        // from 3 at progress 0 to 6 at progress 1.
        val slowSpeed = walkSpeed * speedMultiplier
        val fastSpeed = runSpeed
        when (name) {
            "run/walk_run" -> {
                val k = Interpolation.smoothStep(progress)
                return slowSpeed + (fastSpeed - slowSpeed) * k
            }

            "run/run_walk" -> {
                val k = Interpolation.smoothStep(progress)
                return fastSpeed + (slowSpeed - fastSpeed) * k
            }
        }
        return super.computeAnimationSpeed(name, progress)
    }

    class LevelSpec(val levelId: LandscapeInfoHelper.LevelId, val number: Int) {
        val delayMs: Long = 1000L
    }
}
