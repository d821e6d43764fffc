/*
 * Repeats the walking tail clip on each idle, with chance set on entry.
 */
package cat.script

import app.scene.base.RandomRepeatScript
import app.spine.SpineActor

/**
 * Plays the walking tail track.
 */
class WalkTailTracksScript(actor: SpineActor) : RandomRepeatScript(actor) {

    override fun onEnter() {
        chance = 0.9f
    }

    override fun onIdle() {
        playAnimation("walk/tracks/tail")
    }

}
