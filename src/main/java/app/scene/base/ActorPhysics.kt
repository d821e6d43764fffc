/*
 * Moves a spine actor each frame from an applied force. moveWithForce turns force plus optional
 * gravity into velocity, with or without inertia, and drops the actor vertically onto the ground.
 * It then steps the actor horizontally in grid space along its travel direction. That speed
 * shrinks while turning and is scaled by terrain slope and speedScale. applyImpulse and applyForce
 * feed the same velocity, keepOnLand separately pulls the actor back from the landscape edge, and
 * results are written straight to the actor's world coordinates.
 */
package app.scene.base

import app.spine.SpineActor
import app.spine.SpineActor.InertiaMode
import app.spine.SpineActor.TurnMode
import math.ColorTransform
import math.Interpolation
import math.Vector2
import rs.lib.mp.spine.SpineObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt

class ActorPhysics(private val script: ActionContext) {
    /**
     * Actor's velocity.
     */
    var velocity: ColorTransform = ColorTransform(0f)

    /**
     * Added to the vertical gravity force in moveWithForce and reset to zero on every call there.
     */
    private var airTime = 0f

    var drag: Float = 2f
    var gravityEnabled: Boolean = true
    var inertiaMode: SpineActor.InertiaMode = InertiaMode.NO_INERTIA

    /** Mass of the move force while the clip has a speed (Command.moveAndWait). */
    var speed = 1f

    /** World units per animation unit: the actor's scale. */
    val scale: Float
        get() = actor.getScale()

    private val spineObject: SpineObject
        get() = script.spineObject

    private val actor: SpineActor
        get() = script.actor

    /**
     * Divides the impulse by mass into x and z velocity, with the impulse's second component going
     * to z; example: impulse (10, 4) with mass 2 adds 5 to x and 2 to z.
     */
    fun applyImpulse(impulse: Vector2, mass: Float) {
        velocity.data[0] += impulse.data[0] / mass
        velocity.data[2] += impulse.data[1] / mass
    }

    fun keepOnLand(dt: Float) {
        val pointSet = script.navigation
        // Needs navigation nodes 9, 3 and 15; if any is missing nothing happens.
        if (!pointSet.hasAll(listOf(9, 3, 15))) return
        val stopRight = pointSet.node(9).position
        val stopLeft = pointSet.node(3).position
        val leftRight = pointSet.node(15).position
        // Off land means x is more than 5 past node 9 but still before node 3, and z is below the
        // mean of the second coordinates of nodes 15 and 9.
        val offLand =
            actor.worldX > stopRight.data[0] + 5f && actor.worldX < stopLeft.data[0] && actor.worldZ < (leftRight.data[1] + stopRight.data[1]) / 2f
        if (offLand) {
            val edge = script.landscape.edgeZ - 1f
            if (actor.worldZ > edge) {
                velocity.data[2] = 0f
                // Pulls z exponentially back toward the edge instead of snapping it; with dt 0.1
                // the overshoot is multiplied by exp(-1), leaving about 37%.
                actor.worldZ = (edge + (actor.worldZ - edge) * exp(-10f * dt))
            }
        }
    }

    /**
     * Apply a horizontal force
     */
    fun applyForce(force: Vector2, mass: Float, dt: Float) {
        // The 2D force's second component becomes z, and the vertical force is zero, so only
        // gravity acts vertically.
        moveWithForce(ColorTransform(force.data[0], 0f, force.data[1]), mass, dt)
    }

    /**
     * Update object position under the influence of specified force
     */
    fun moveWithForce(force: ColorTransform, mass: Float, dt: Float) {
        check(force.isValid())
        // Caps the step at 0.1 so one long frame cannot throw the actor far or make the inertia
        // update overshoot.
        val trueDt = min(dt, 0.1f)
        val oldPosition = script.position

        // add gravity when enabled
        val gravity = ColorTransform(0f, if (gravityEnabled) airTime + 200f else 0f, 0f)
        airTime = 0f
        check(oldPosition.isValid())
        val gravityForce = ColorTransform(force.data[0] + gravity.data[0], force.data[1] + gravity.data[1], force.data[2] + gravity.data[2])
        when (inertiaMode) {
            // Example: mass 1, x velocity 10, no force and dt 0.1 give 10 + (0 - 9) × 0.1 = 9.1.
            InertiaMode.INERTIA -> {
                // velocity += (force - 0.9 * velocity * mass) * dt
                val momentum = ColorTransform(velocity.data[0] * mass, velocity.data[1] * mass, velocity.data[2] * mass)
                val resistance = ColorTransform(momentum.data[0] * 0.9f, momentum.data[1] * 0.9f, momentum.data[2] * 0.9f)
                val acceleration = ColorTransform(gravityForce.data[0] - resistance.data[0], gravityForce.data[1] - resistance.data[1], gravityForce.data[2] - resistance.data[2])
                val deltaVelocity = ColorTransform(acceleration.data[0] * trueDt, acceleration.data[1] * trueDt, acceleration.data[2] * trueDt)
                velocity = ColorTransform(velocity.data[0] + deltaVelocity.data[0], velocity.data[1] + deltaVelocity.data[1], velocity.data[2] + deltaVelocity.data[2])
            }
            InertiaMode.NO_INERTIA -> {
                // Without inertia, velocity is just half the total force and keeps nothing of its
                // previous value.
                velocity = ColorTransform(0.5f * gravityForce.data[0], 0.5f * gravityForce.data[1], 0.5f * gravityForce.data[2])
            }
        }
        check(this.velocity.isValid())
        if (actor.sideSpeed > 1.0001f) {
            val horVel = Vector2(velocity.data[0], velocity.data[2])
            horVel.scaleInPlace(actor.sideSpeed)
            check(this.velocity.isValid())
        }
        if (gravityEnabled) {
            // Y grows downward here: ground is the negated ground height, and the actor lands once
            // worldY reaches it, which also zeroes vertical velocity.
            val groundLevel = -script.getGroundHeight(script.position)
            actor.worldY = actor.worldY + velocity.data[1] * trueDt
            if (actor.worldY >= groundLevel) {
                actor.worldY = groundLevel
                velocity.data[1] = 0f
                velocity.data[1] = 0f
            }
            check(!actor.worldY.isInfinite() && !actor.worldY.isNaN())
        }
        // horizontal movement
        if (oldPosition.data[0] > 10000.0 || oldPosition.data[1] < 0.000001f) return
        val horVel = Vector2(velocity.data[0], velocity.data[2])
        // A zero horizontal speed would leave no direction to normalize, so the step ends here;
        // the grid check below does the same.
        if (horVel.data[0] * horVel.data[0] + horVel.data[1] * horVel.data[1] <= 0.000001f) return

        // This trial position only sets the direction in grid space; the distance travelled is
        // recomputed below.
        var newPosition = oldPosition + horVel * trueDt
        val oldDir = script.toGrid(oldPosition)
        check(oldDir.isValid())
        val newDir = script.toGrid(newPosition)
        check(newDir.isValid())
        val deltaDir = newDir - oldDir
        if (deltaDir.data[0] * deltaDir.data[0] + deltaDir.data[1] * deltaDir.data[1] <= 0.000001f) return
        deltaDir.normalize()
        check(deltaDir.isValid())
        val armLength: Float
        val effectiveTurnAngle: Float
        // turnStage measures how far the move is turned. BY_DIRECTION: a pure grid x move gives
        // acos(1) = 0, stage 0, and a pure second-axis move gives 2·acos(0) = π, stage 1.
        // BY_ANIMATION divides track 0's absolute animation angle by 90 and throws if track 0 has
        // no current entry.
        when (actor.turnMode) {
            TurnMode.BY_ANIMATION -> {
                val t = checkNotNull(spineObject.state.getCurrent(0))
                val turnAnimationAngle = script.getAnimationAngle(t)
                armLength = abs(turnAnimationAngle)
                effectiveTurnAngle = 90f
            }
            TurnMode.BY_DIRECTION -> {
                armLength = 2f * acos(abs(deltaDir.data[0]))
                effectiveTurnAngle = PI.toFloat()
            }
        }
        val turnStage = armLength / effectiveTurnAngle // 0..1
        check(!turnStage.isInfinite() && !turnStage.isNaN())
        val slowKoeff1 = Interpolation.normalize(turnStage, 0f, 0.5f)
        val slowKoeff2 = Interpolation.normalize(turnStage, 0.5f, 1f)

        // The radius blends from pivotRadius toward arrivalDistance over the first half of
        // turnStage, then toward pivotDistance over the second half.
        val turnRadius = actor.pivotRadius + (actor.arrivalDistance - actor.pivotRadius) * slowKoeff1
        val slowRadius = turnRadius + (actor.pivotDistance - turnRadius) * slowKoeff2
        val slope = script.landscape.terrain.getSlope(oldPosition.data[1])
        // slow down after turn
        val perspectiveSlowDown = slowRadius * slope
        val horizontalVelocity = Vector2(velocity.data[0], velocity.data[2])
        // Speed is radius × terrain slope at the current depth × horizontal velocity magnitude ×
        // script.speedScale.
        val baseSpeed = perspectiveSlowDown * sqrt(horizontalVelocity.data[0] * horizontalVelocity.data[0] + horizontalVelocity.data[1] * horizontalVelocity.data[1])
        val speed = baseSpeed * script.speedScale
        check(!speed.isInfinite() && !speed.isNaN())
        val displacementGrid = deltaDir * trueDt * speed
        newPosition = oldDir + displacementGrid
        check(newPosition.isValid())
        // The grid step is converted back to world space; its first and third components plus the
        // script's scale vector become worldX and worldZ.
        val worldPosition = script.toWorld(newPosition)
        check(worldPosition.isValid())
        newPosition = Vector2(worldPosition.data[0], worldPosition.data[2]) + script.getScaleVector()
        check(newPosition.isValid())
        actor.worldX = newPosition.data[0]
        actor.worldZ = newPosition.data[1]
        check(!actor.worldX.isInfinite() && !actor.worldX.isNaN())
        check(!actor.worldZ.isInfinite() && !actor.worldZ.isNaN())
    }
}
