/*
 * Manages one lazily created Spine bowl actor on the village stage. load builds the actor once and
 * hands the same instance to later callers. emptyAfterLoad then resets it: detached, full_to_empty
 * stopped on track 0, placed at navigation node 2 and registered as a static milk_bowl task, which
 * dispose removes again. Setting fullness to a new value before that reset throws, because the
 * setter writes the lateinit track.
 */
package app.scene.base

import math.Vector2
import app.spine.SpineActor
import app.task.TaskQueue
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.max
import kotlin.math.min

class MilkBowl(
    private val life: VillageLifePart
) {
    private var bowl: SpineActor? = null
    /**
     * True only while a bowl exists and has a parent.
     */
    val isAttached: Boolean
        get() = bowl?.parent != null
    var isActive = false
    private lateinit var fullToEmptyTrack: SpineTrackEntry

    fun emptyAfterLoad() {
        load {
            emptyBowl(it)
        }
    }

    fun hasFood() = fullness > 0

    fun dispose() {
        val bowl = bowl
        if (bowl != null) {
            if (bowl.parent != null) {
                life.stage.removeChild(bowl)
            }
            bowl.dispose()
            this.bowl = null
            life.taskQueue.remove("milk_bowl")
        }
    }

    /**
     * An existing bowl is returned at once, with the callback run now if loaded or on its load
     * event otherwise; a new bowl is stored before loading starts, so a second call in the
     * meantime reuses it.
     */
    fun load(callback: ((SpineActor) -> Unit)? = null): SpineActor {
        val bowl = this.bowl
        if (bowl != null) {
            if (bowl.isLoaded) {
                callback?.invoke(bowl)
            } else {
                bowl.landscapeEvents.onLoad { callback?.invoke(bowl) }
            }
            return bowl
        }
        val model = SpineActor(life.tree)
        model.name = "bowl"
        model.atlasName = "grandma"
        model.assetName = model.atlasName
        model.skinNames = arrayOf("${model.name}.skel")
        model.idleAnimation = "animation"
        model.scale = 0.78f

        this.bowl = model
        model.loadIfNeeded {
            callback?.invoke(model)
        }
        return model
    }

    var fullness: Float = 1f
        set(f) {
            if (field == f) return
            // The equality check uses the unclamped input; 0.4 gives track time (0.6 * 30).toInt()
            // / 30 = 0.6, while 1.5 clamps to 1 and time 0.
            field = min(1f, max(0f, f))
            // Track time snapped to whole frames at 30 fps
            val toTime = ((1 - field) * 30).toInt() / 30f
            fullToEmptyTrack.trackTime = toTime
        }

    private fun emptyBowl(bowl: SpineActor) {
        if (bowl.parent != null) {
            life.stage.removeChild(bowl)
        }

        // A zero default mix makes animation switches jump without blending.
        bowl.spineObject.setDefaultMix(0f)

        fullToEmptyTrack = bowl.spineObject.setAnimation(0, "full_to_empty", false)
        fullToEmptyTrack.stop()
        fullness = 1f // full frame; emptying is driven by the track time

        bowl.worldPositionXZ = life.navigation.node(2).position
        bowl.worldY = 2f
        life.stage.addChild(bowl)

        // dispose removes this task by the same name.
        life.taskQueue.add(TaskQueue.Task("milk_bowl", null, isStatic = true))
    }

    companion object {
        private val size = Vector2(43f, 55f)
        /**
         * 55 - 20 = 35.
         */
        val yOffset = size.y - 20
    }
}
