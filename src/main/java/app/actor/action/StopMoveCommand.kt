/*
 * Brings a moving actor to a stop by playing the first stop animation the skeleton has, and keeps
 * applying movement force until track 0 completes. In exact mode it also pulls the actor toward
 * targetX with a decay that strengthens as the stop animation progresses. Once stopped, or once it
 * crosses targetX, the actor is snapped onto targetX and its velocity is zeroed. execute picks the
 * animation and sets trackStop, which update reads in exact mode.
 */
package app.actor.action

import app.scene.base.ActionContext
import app.spine.AnimationOptions
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sin

class StopMoveCommand(private val exact: Boolean, private val targetX: Float, private val trimFactor: Float = Float.NaN) : Command() {

    private lateinit var trackStop : SpineTrackEntry
    private val description = "stopMove(isExact=$exact, xDst=$targetX, trimFactor=$trimFactor)"

    constructor(): this(false, 0f)

    override fun describe(): String {
        return description
    }

    /**
     * Candidates are listed in priority order, all under the base animation; with base "walk" the
     * list runs from "walk/stop" to "walk/walk_finish".
     */
    private fun buildStopAnimations(): Array<String> {
        return arrayOf(
            s.actor.getBaseAnimation() + "/stop",
            s.actor.getBaseAnimation() + "/end",
            s.actor.getBaseAnimation() + "/end_left",
            s.actor.getBaseAnimation() + "/end_right",
            s.actor.getBaseAnimation() + "/" + s.actor.getBaseAnimation() + "_stop",
            s.actor.getBaseAnimation() + "/" + s.actor.getBaseAnimation() + "_finish"
        )
    }

    /**
     * Track 0 being absent or complete counts as stopped, but in exact mode a completed track
     * counts only within 1 unit of targetX. With targetX=100, x=100.5 stops and x=102 keeps
     * moving.
     */
    private fun checkStopped(): Boolean {
        var stopped = false

        val tracks = s.actor.tracks
        val trackEntry = tracks[0]
        if (trackEntry == null) {
            stopped = true
        }
        else if (trackEntry.isComplete()) {
            stopped = true

            if (exact) {
                stopped = abs(s.actor.getWorldX() - targetX) < 1f
            }
        }

        // When stopped in exact mode, the actor snaps to targetX and all three velocity components
        // are cleared.
        if (stopped && exact) {
            s.actor.setWorldX(targetX)
            val velocity = s.motion.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
        }

        return stopped
    }

    override fun update(dt: Float) {

        // This is the side of targetX before this frame's movement, compared afterwards to detect
        // overshoot.
        val sign = Math.signum(s.actor.getWorldX() - targetX);

        moveAndWait(dt) {
            return@moveAndWait checkStopped()
        }

        if (exact) {
            // Clamped progress through the stop animation sets the pull rate w = 6·alpha², which
            // is 0 at the start and 6 at the end.
            val trackProgress = trackStop.getTrackTime() / trackStop.getTrackDuration()
            val alpha = trackProgress.coerceIn(0f, 1f)

            val w = 6f * alpha * alpha

            val actor = s.actor
            val currentX = s.actor.getWorldX()
            // The distance to targetX and the x velocity both shrink by exp(-dt·w); with dt=0.1
            // and w=6 the factor is about 0.55, so a gap of 10 becomes about 5.5.
            val unwrappedEffect = exp(-dt*w)
            actor.setWorldX(targetX + (currentX - targetX)*unwrappedEffect)
            s.motion.velocity.data[0] = (s.motion.velocity.data[0]-0f)*unwrappedEffect + 0f

            val currentSign = Math.signum(s.actor.getWorldX() - targetX)
            // A sign change means the pull or the movement crossed targetX, so the actor is pinned
            // there; starting exactly on targetX (sign 0) also triggers this once it moves off.
            if (sign != currentSign) {
                s.actor.setWorldX(targetX)
                val velocity = s.motion.velocity
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
            }
        }
    }

    override fun execute() {
        val animations = buildStopAnimations()

        for (animation in animations) {
            if (s.getSpineObject().getState().hasAnimation(animation)) {
                // While the main track plays the default animation, an "end" animation
                // is replaced by the spine's end animation if the skeleton has it
                val endAnimNames = listOf("end", "end_left", "end_right")
                val defaultAnimationNames = listOf(s.actor.getBaseAnimation() + "/default", s.actor.getBaseAnimation() + "/0")
                // Only the last path segment is compared, so "walk/end_left" matches "end_left".
                var endAnim = if (endAnimNames.contains(animation.substringAfterLast('/'))
                                                            && defaultAnimationNames.contains(s.actor.trackNames[0]))
                        s.actor.getEndAnimation()
                    else
                        animation
                // If the skeleton lacks the end animation, the candidate itself is played.
                if (!s.getSpineObject().getState().hasAnimation(endAnim)){
                    endAnim = animation
                }

                // With a trimFactor, endAnim is played twice on track 0. The first entry is
                // shortened and kept as trackStop; the second, with a different third option, is
                // placed at its own end with a 0.25 mix.
                if (!trimFactor.isNaN()) {
                    val trackEntry = checkNotNull(s.animator.playAnimation(0, AnimationOptions(endAnim, false, false)))
                    val x = trimFactor;
                    // Shortens the stop animation according to trimFactor
                    val t0 = asin(1-2*x*x)/3

                    // Duration scales by 0.5 − sin(asin(1 − 2x²)/3). x=0 gives 0, x=0.5 gives
                    // about 0.326, and x=1 gives the full length; asin needs |x| ≤ 1.
                    trackEntry.setTrackDuration(trackEntry.getTrackDuration() * (0.5f-sin(t0)))
                    trackStop = trackEntry
                    val trackEntry2 = s.animator.playAnimation(0, AnimationOptions(endAnim, false, true))
                    trackEntry2?.setMixDuration(0.25f)
                    trackEntry2?.setTrackTime(trackEntry2.getTrackDuration())
                }
                else {
                    // Without trimFactor, the switch goes through s.transition from the current
                    // track 0 animation, and checkNotNull throws if track 0 is then empty.
                    s.transition(s.actor.trackNames[0], endAnim, false)
                    val trackEntry = checkNotNull(s.actor.tracks[0])
                    trackStop = trackEntry
                }
                // endAnim was already built from the run base, so switching to walk here does not
                // change the chosen animation.
                if (s.actor.getBaseAnimation() == "run") {
                    s.setWalkMode()
                }
                // Only the first candidate the skeleton has is used.
                return
            }

        }

        // Logs an error when no stop animation exists; with no track to wait on, the command ends.
        severe(s.actor.getName() + " CommandStopMove.set() " + "Can't find animation to stop walking")
        finish()
    }
}
