/*
 * Plays a one-shot spine animation on track 0 and, while it runs, moves the actor so that a chosen
 * bone's motion becomes the actor's own displacement. The bone's vertical travel is mapped onto a
 * change in depth. execute checks the actor and clip, then derives a scale from the bone's final
 * position and the target z or node. It hooks resetBone before and alignBone after each skeleton
 * update. alignBone pins the bone to the skeleton origin and records its position, which update
 * turns into a world position every frame until the clip completes.
 */
package app.actor.action

import math.AngleUtils
import app.scene.base.ActionContext
import app.spine.AnimationOptions
import math.ColorTransform
import math.Vector2
import rs.lib.mp.spine.SpineObject

open class ZTransitionAction : Command {
    private var startPoint: Vector2
    /**
     * The bone position last recorded by alignBone, before actor scale and facing are applied.
     */
    private var boneWorldPos: Vector2
    /**
     * The factor that maps the bone's offset to world distance; execute sets it.
     */
    private var scale = 0f
    /**
     * -1 means the target is zValue; any other value is a navigation node index.
     */
    private var node = -1
    private var animName: String
    private var boneName: String
    private var zValue: Float = 0f
    private var flip = false
    /**
     * In static mode the target z is not given but taken from where the bone ends up; see execute.
     */
    private var staticMode = false
    private val scene get() = s

    /**
     * @param animName - spine animation name
     * @param boneName - spine animation bone
     * @param z - target z value
     * @param flip - by default false, if flipping X is required for the animation, set to true
     */
    constructor(animName: String, boneName: String, z: Float, flip: Boolean = false, staticMode: Boolean = false) {
        this.animName = animName
        this.boneName = boneName
        zValue = z
        this.flip = flip
        this.staticMode = staticMode
        startPoint = Vector2()
        boneWorldPos = Vector2()
    }

    /**
     * Static-mode constructor: z stays 0 because execute computes it.
     */
    constructor(animName: String, boneName: String, flip: Boolean) : this(animName, boneName, 0f, flip, true)


    override fun finish() {
        // Runs resetBone one last time so the root bone is left at unit scale and at the origin,
        // unless the actor is disposed.
        if (!scene.getActor().isDisposed()) {
            scene.getSpineObject().onPreUpdate.dispatch(scene.getSpineObject())
        }
        // This clears every listener on both signals, not only the two that execute added.
        scene.getSpineObject().onPostUpdate.removeAll()
        scene.getSpineObject().onPreUpdate.removeAll()
        super.finish()
    }

    override fun describe(): String {
        val bone = "bone=$boneName"
        return when (node) {
            -1 -> if (staticMode) {
                "zTransition($animName, $bone, staticMode=true, flip=$flip)"
            } else {
                "zTransition($animName, $bone, z=$zValue, flip=$flip)"
            }
            else -> "zTransition($animName, $bone, node=$node, flip=$flip)"
        }
    }

    override fun update(delta: Float) {
        // Throws IllegalStateException if track 0 holds nothing.
        val ani = checkNotNull(scene.actor.tracks[0])
        if (ani.isComplete) {
            scene.actor.clearAnimationTracks()
            if (flip) {
                // Flip: the actor turns to face the other way and its velocity is rebuilt. All
                // three components are zeroed, then x is set to the speed along the new direction
                // divided by the motion scale.
                scene.setDirection(AngleUtils.opposite(scene.getDirection()))
                val scale = scene.motion.velocity
                scale.getData()[0] = 0f
                scale.getData()[1] = 0f
                scale.getData()[2] = 0f
                scene.motion.velocity.data[0] = scene.speed * AngleUtils.sign(scene.getDirection()) / scene.motion.scale
            }
            finish()
            return
        }
        val actor = scene.getActor()
        // The bone offset in world units: scaled by the actor, mirrored by facing and multiplied
        // by the transition scale.
        val pos = (boneWorldPos * actor.getScale()).mulComponents(Vector2(AngleUtils.sign(actor.getDirection()).toFloat(), 1f)) * scale

        if (staticMode) {
            // Candidate position: start x shifted against the bone x, bone y as height, start z as
            // depth.
            val bWorldTransform = ColorTransform(startPoint.x - pos.x*flipScale, pos.y, startPoint.y)
            // refine the actor position over a fixed number of iterations
            for (i in 0 until 16) {
                // Each pass places the actor, round-trips the bone's point through project and
                // unproject, and shifts the candidate by how far that point lands from startPoint
                // in x and z. There is no convergence test.
                scene.actor.setWorldPosition(scene.unproject(scene.project(bWorldTransform)))
                val boneTransform = ColorTransform(
                    scene.actor.getWorldX() + pos.x * flipScale,
                    - pos.y,
                    scene.actor.getWorldZ()
                )
                val boneWorldTransform = scene.project(boneTransform)
                val expectedBoneWorldTransform = scene.unproject(boneWorldTransform)
                val expectedBoneWorldPos = Vector2(expectedBoneWorldTransform.data[0], expectedBoneWorldTransform.data[2]) - startPoint
                bWorldTransform.data[0] -= expectedBoneWorldPos.x
                bWorldTransform.data[2] -= expectedBoneWorldPos.y
            }
        } else {
            // A single project/unproject round trip with no correction.
            val bWorldTransform = ColorTransform(startPoint.x - pos.x*flipScale, pos.y, startPoint.y)
            val sWorldTransform = scene.project(bWorldTransform)
            scene.actor.setWorldPosition(scene.unproject(sWorldTransform))
        }
    }

    override fun execute() {
        val actor = scene.getActor()
        if (!actor.isSpawned()) throw IllegalArgumentException("Actor ${actor.name} is not spawned")
        if (!scene.getSpineObject().getState().hasAnimation(animName)) {
            throw IllegalArgumentException("Actor ${actor.name} has no animation $animName")
        }
        scene.actor.setVisible(true)
        // playAnimation must return an entry, whose duration is used to sample the bone at the end
        // of the clip.
        val ent = checkNotNull(scene.animator.playAnimation(0, AnimationOptions(animName, false)))
        startPoint = scene.actor.getWorldPositionXZ()
        val actorCenter = scene.projectXz(startPoint)
        if (staticMode) {
            // In static mode the target z is the depth where the bone sits at the clip's end,
            // after a project/unproject round trip.
            val bonePosition = scene.getSpineObject().getBonePosition(boneName, ent.getTrackDuration())
            val invScale = 1/scene.actor.getScale()
            val pos = (bonePosition * actor.getScale()).mulComponents(Vector2(AngleUtils.sign(actor.getDirection()).toFloat(), 1f)) * invScale
            val bWorldTransform = ColorTransform(startPoint.x - pos.x, pos.y, startPoint.y)
            val worldTransform = scene.project(bWorldTransform)
            val simpleTransform = scene.unproject(worldTransform)
            zValue = simpleTransform.getData()[2]
        }
        val targetPos = if (node == -1)
            Vector2(0f, zValue)
        else
            scene.navigation.node(node).position
        val targetCenter = scene.projectXz(targetPos)
        val bonePosition = scene.getSpineObject().getBonePosition(boneName, ent.getTrackDuration())
        // Bone y divides the scale below, so a zero y fails here rather than producing infinity.
        check(kotlin.math.abs(bonePosition.y) > 0.000001f) { "inspect the \"$boneName\" bone position: $bonePosition" }
        val currentPos = scene.unprojectAt(actorCenter, scene.actor.getWorldZ()).getData()[1]
        val targetPosTransform = scene.unprojectAt(targetCenter, scene.actor.getWorldZ())
        val targetPos2 = targetPosTransform.getData()[1]
        // The distance is the difference between the y values that the actor's and the target's
        // projected centers unproject to at the actor's depth.
        val distance = targetPos2 - currentPos
        // The scale is chosen so the bone's final y covers the distance. Distance 3, actor scale
        // 0.5 and bone y 2 give scale 3, and 2 × 0.5 × 3 = 3.
        scale = distance / (scene.actor.getScale() * bonePosition.y)
        check(!scale.isInfinite())
        check(!scale.isNaN())

        // Mirrors the root bone against the facing: a direction sign of 1 gives -1.
        flipScale = - AngleUtils.sign(actor.getDirection()).toFloat()

        // On every update, resetBone runs before the skeleton updates and alignBone runs after.
        scene.getSpineObject().onPreUpdate.add { resetBone(this, it) }
        scene.getSpineObject().onPostUpdate.add { alignBone(this, it) }
    }

    private var flipScale = 1f

    /**
     * Restores the root bone to unit scale, mirrored by flipScale, at the origin, so the next
     * update computes bone positions without last frame's shift.
     */
    private fun resetBone(ta: ZTransitionAction, skin: SpineObject) {
        val boneRoot = scene.getSpineObject().skeleton.findBone("root") ?: error("Required value was null.")
        boneRoot.scaleX = ta.flipScale
        boneRoot.scaleY = 1f
        scene.getSpineObject().setBonePosition("root", Vector2())
    }

    /**
     * Records the bone's world position, then scales the root by the inverse of the bone's scale
     * and moves it by minus that position. A bone at (4,10) with scale 2 puts the root at (-2,-5).
     */
    private fun alignBone(ta: ZTransitionAction, skin: SpineObject) {
        val bone = scene.getSpineObject().skeleton.findBone(boneName) ?: error("Required value was null.")
        val invScale = 1f/bone.scale
        ta.boneWorldPos = Vector2(bone.worldX, bone.worldY)
        val boneRoot = scene.getSpineObject().skeleton.findBone("root") ?: error("Required value was null.")
        boneRoot.scaleX = ta.flipScale * invScale
        boneRoot.scaleY = invScale
        scene.getSpineObject().setBonePosition("root", ta.boneWorldPos.negate() * invScale)
    }

    /**
     * This only takes effect before execute, which checks and plays animName.
     */
    fun setAnimName(animName: String) {
        this.animName = animName
    }

    companion object
}
