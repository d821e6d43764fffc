package grandma

import app.scene.base.ActorScript
import grandma.GrandmaAnimNames
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.spine.AnimationOptions
import app.scene.base.ActionContext
import app.scene.base.SpineAnimator

abstract class GrandmaScript(id: String, grandma: Actor) :
  ActorScript(id, grandma as Grandma) {
  private val animationListener = SpineListener(this)

  override fun getSpeedScale(i: Int, name: String): Float {
    if (name == "walk/start") {
      // The walk start animation plays at three quarters speed.
      return 0.75f
    }
    return super.getSpeedScale(i, name)
  }

  /**
   * Hand carry tracks for the left and right variants of the walk end animation.
   */
  override fun getHandTrack(baseAnim: String, i: Int): String? {
    if (baseAnim == "walk/end_left") return "tracks/hand/end/hand_carry_left"
    if (baseAnim == "walk/end_right") return "tracks/hand/end/hand_carry_right"
    return super.getHandTrack(baseAnim, i)
  }

  /**
   * Home exit animations rotate to "rotation/0" when asked to, and use no rotation otherwise.
   */
  override fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? {
    if (GrandmaAnimNames.homeOut.contains(walkAnim)) {
      return if (rotate) "rotation/0" else null
    }
    return super.getRotationAnimation(walkAnim, rotate)
  }

  override fun getAnimator(): SpineListener {
    return animationListener
  }

  fun getGrandma(): Grandma {
    return actor as Grandma
  }

  /**
   * No mixing out of the second home exit animation and its hand carry tracks.
   */
  override fun getTransitionDuration(cur: String, next: String): Float {
    // Zero mix keeps the second home exit and its hand carry tracks from blending into the next
    // animation.
    if (cur == GrandmaAnimNames.homeOut[1] ||
      cur == "tracks/hand/home_out/hand_carry_right" ||
      cur == "tracks/hand/home_out/hand_carry_left"
    ) {
      return 0f
    }
    return super.getTransitionDuration(cur, next)
  }

  inner class SpineListener(script: ActionContext) : SpineAnimator(script) {
    override fun playAnimation(i: Int, data: AnimationOptions): SpineTrackEntry? {
      val e = super.playAnimation(i, data)
      // The listener is attached only on track 0 for the second home exit animation, and only when
      // the track actually started.
      if (i == 0 && data.name == GrandmaAnimNames.homeOut[1] && e != null) {
        // reset the flip on event type 2 or on the "flip" event
        e.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
          if (type == 2) {
            // Either event type 2 or the "flip" event clears the flip, so the flip is reset even
            // if the named event never fires.
            this@GrandmaScript.actor.setFlipX(false)
          } else if (type == 5 && eventName == "flip") {
            this@GrandmaScript.actor.setFlipX(false)
          }
        }
      }
      return e
    }
  }

  /** A grandma clip played as a routine step. */
  inner class GrandmaAction(anim: String) : app.actor.action.PlayAnimation(anim)

  companion object {
    /** Grandma's bench nap clips, one per routine step. */
    val napSteps = arrayOf("bench/sleep_start", "bench/sleep_idle", "bench/sleep_idle", "bench/sleep_finish")
  }
}
