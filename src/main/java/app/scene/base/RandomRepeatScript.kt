/*
 * A script that ends itself after a random number of updates. Each update finishes it when a
 * random float falls below chance / speed, or once frameCount exceeds maxFrames. With the defaults
 * 0.5 and 1 that is a 50% chance per frame, and it ends by frame 51 at the latest.
 */
package app.scene.base

import app.spine.SpineActor
import random.RandomSource

abstract class RandomRepeatScript(actor: SpineActor) : ActionContext("randomRepeat", actor) {
    private var frameCount: Int = 0
    var chance: Float = 0.5f
    private var speed: Float = 1f
    private var maxFrames: Int = 50

    override fun onUpdate() {
        super.onUpdate()
        frameCount++
        if (RandomSource.instance.nextFloat() < chance / speed || frameCount > this.maxFrames) {
            finish()
        }
    }

    /**
     * Handles no activities itself and answers PASS for every id.
     */
    override fun resolveActivity(activityId: String): ScriptResult {
        return ScriptResult.PASS
    }
}
