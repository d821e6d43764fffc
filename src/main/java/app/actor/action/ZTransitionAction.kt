package app.actor.action

import math.AngleUtils
import app.spine.AnimationOptions
import math.ColorTransform
import math.Vector2
import rs.lib.mp.spine.SpineObject

/**
 * Plays one animation and moves the actor in world space so that the chosen bone follows a path.
 * At the end of the clip this carries the actor to a target depth, given either as a z value or as
 * a path node.
 */
open class ZTransitionAction : Command {
    private var startPoint: Vector2
    private var boneWorldPos: Vector2
    private var scale = 0f
    private var node = -1
    private var animName: String
    private var boneName: String
    private var zValue: Float = 0f
    private var flip = false
    private var staticMode = false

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

    constructor(animName: String, boneName: String, flip: Boolean) : this(animName, boneName, 0f, flip, true)


    /**
     * When the actor still exists, one last pre-update is run so the root bone is reset before the
     * handlers go. Both handler lists are then emptied, including any handlers that other code
     * added.
     */
    override fun finish() {
        if (!s.getActor().isDisposed()) {
            s.getSpineObject().onPreUpdate.dispatch(s.getSpineObject())
        }
        s.getSpineObject().onPostUpdate.removeAll()
        s.getSpineObject().onPreUpdate.removeAll()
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
        val ani = checkNotNull(s.actor.tracks[0])
        // Once the clip completes and flip is set, the actor turns around. Its velocity is then
        // rebuilt as speed in the new direction.
        if (ani.isComplete) {
            s.actor.clearAnimationTracks()
            if (flip) {
                s.setDirection(AngleUtils.opposite(s.getDirection()))
                val scale = s.motion.velocity
                scale.data[0] = 0f
                scale.data[1] = 0f
                scale.data[2] = 0f
                s.motion.velocity.data[0] = s.speed * AngleUtils.sign(s.getDirection()) / s.motion.scale
            }
            finish()
            return
        }
        val actor = s.getActor()
        // This is the bone offset from the latest post-update, mirrored by the facing direction
        // and scaled so that its vertical extent covers the screen distance.
        val pos = (boneWorldPos * actor.getScale()).mulComponents(Vector2(AngleUtils.sign(actor.getDirection()).toFloat(), 1f)) * scale

        if (staticMode) {
            val bWorldTransform = ColorTransform(startPoint.x - pos.x*flipScale, pos.y, startPoint.y)
            // refine the actor position over a fixed number of iterations
            for (i in 0 until 16) {
                s.actor.setWorldPosition(s.unproject(s.project(bWorldTransform)))
                val boneTransform = ColorTransform(
                    s.actor.getWorldX() + pos.x * flipScale,
                    - pos.y,
                    s.actor.getWorldZ()
                )
                val boneWorldTransform = s.project(boneTransform)
                val expectedBoneWorldTransform = s.unproject(boneWorldTransform)
                val expectedBoneWorldPos = Vector2(expectedBoneWorldTransform.data[0], expectedBoneWorldTransform.data[2]) - startPoint
                bWorldTransform.data[0] -= expectedBoneWorldPos.x
                bWorldTransform.data[2] -= expectedBoneWorldPos.y
            }
        } else {
            val bWorldTransform = ColorTransform(startPoint.x - pos.x*flipScale, pos.y, startPoint.y)
            val sWorldTransform = s.project(bWorldTransform)
            s.actor.setWorldPosition(s.unproject(sWorldTransform))
        }
    }

    override fun execute() {
        val actor = s.getActor()
        if (!actor.isSpawned()) throw IllegalArgumentException("Actor ${actor.name} is not spawned")
        if (!s.getSpineObject().getState().hasAnimation(animName)) {
            throw IllegalArgumentException("Actor ${actor.name} has no animation $animName")
        }
        s.actor.setVisible(true)
        val ent = checkNotNull(s.animator.playAnimation(0, AnimationOptions(animName, false)))
        startPoint = s.actor.getWorldPositionXZ()
        val actorCenter = s.projectXz(startPoint)
        // In static mode the target depth is not given. It is taken from where the bone ends up at
        // the end of the clip.
        if (staticMode) {
            val bonePosition = s.getSpineObject().getBonePosition(boneName, ent.getTrackDuration())
            val invScale = 1/s.actor.getScale()
            val pos = (bonePosition * actor.getScale()).mulComponents(Vector2(AngleUtils.sign(actor.getDirection()).toFloat(), 1f)) * invScale
            val bWorldTransform = ColorTransform(startPoint.x - pos.x, pos.y, startPoint.y)
            val worldTransform = s.project(bWorldTransform)
            val simpleTransform = s.unproject(worldTransform)
            zValue = simpleTransform.data[2]
        }
        val targetPos = if (node == -1)
            Vector2(0f, zValue)
        else
            s.navigation.node(node).position
        val targetCenter = s.projectXz(targetPos)
        val bonePosition = s.getSpineObject().getBonePosition(boneName, ent.getTrackDuration())
        // The bone's final y is used as a divisor below. A value of zero would make scale
        // infinite.
        check(kotlin.math.abs(bonePosition.y) > 0.000001f) { "inspect the \"$boneName\" bone position: $bonePosition" }
        val currentPos = s.unprojectAt(actorCenter, s.actor.getWorldZ()).data[1]
        val targetPosTransform = s.unprojectAt(targetCenter, s.actor.getWorldZ())
        val targetPos2 = targetPosTransform.data[1]
        val distance = targetPos2 - currentPos
        // This maps the bone's vertical travel onto the screen distance to the target. Example: a
        // distance of 60 with view scale 2 and bone y 15 gives scale 2.
        scale = distance / (s.actor.getScale() * bonePosition.y)
        check(!scale.isInfinite())
        check(!scale.isNaN())

        flipScale = - AngleUtils.sign(actor.getDirection()).toFloat()

        // Pre-update resets the root, and post-update reads the bone and then moves the root so
        // that the bone sits at the origin. The pairing keeps any offset from building up from one
        // frame to the next.
        s.getSpineObject().onPreUpdate.add { resetBone(this, it) }
        s.getSpineObject().onPostUpdate.add { alignBone(this, it) }
    }

    private var flipScale = 1f

    private fun resetBone(ta: ZTransitionAction, skin: SpineObject) {
        val boneRoot = s.getSpineObject().skeleton.findBone("root") ?: error("Required value was null.")
        boneRoot.scaleX = ta.flipScale
        boneRoot.scaleY = 1f
        s.getSpineObject().setBonePosition("root", Vector2())
    }

    private fun alignBone(ta: ZTransitionAction, skin: SpineObject) {
        val bone = s.getSpineObject().skeleton.findBone(boneName) ?: error("Required value was null.")
        // This divides out the bone's scale, so the root offset is expressed in unscaled units.
        val invScale = 1f/bone.scale
        ta.boneWorldPos = Vector2(bone.worldX, bone.worldY)
        val boneRoot = s.getSpineObject().skeleton.findBone("root") ?: error("Required value was null.")
        boneRoot.scaleX = ta.flipScale * invScale
        boneRoot.scaleY = invScale
        s.getSpineObject().setBonePosition("root", ta.boneWorldPos.negate() * invScale)
    }

    fun setAnimName(animName: String) {
        this.animName = animName
    }

    companion object
}
