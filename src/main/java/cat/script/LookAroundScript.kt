/*
 * Repeats random looks while the cat walks. Each idle picks one of four: a tail-track script, the
 * look_face clip, the look_around clip, or a look-down script.
 */
package cat.script

import util.RandomUtils
import app.scene.base.RandomRepeatScript
import app.spine.SpineActor

class LookAroundScript(actor: SpineActor) : RandomRepeatScript(actor) {
    override fun onEnter() {
        // chance is set on entry rather than at construction.
        chance = 0.8f
    }

    override fun onIdle() {
        // The four weights are equal, so no look is favoured over another.
        RandomUtils.pickWeighted(
            0.2f to { startTailTrack(this) },
            0.2f to { playLookFace(this) },
            0.2f to { playLookAround(this) },
            0.2f to { startLookDown(this) }
        )
    }

    private fun startTailTrack(context: LookAroundScript) {
        runScript(WalkTailTracksScript(context.actor))
    }

    private fun playLookFace(context: LookAroundScript) {
        context.playAnimation("walk/tracks/look_face")
    }

    private fun playLookAround(context: LookAroundScript) {
        context.playAnimation("walk/tracks/look_around")
    }

    private fun startLookDown(context: LookAroundScript) {
        runScript(LookDownScript(context.actor))
    }
}
