/*
 * A cow actor using the grandpa asset with the cow skeleton. Each play tick plays one idle clip
 * once, queues the default idle loop after it and schedules the next tick.
 */
package cow

import app.scene.base.VillageLandscape
import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView
import kotlin.random.Random

/** The cow: idles and moos now and then; the moo sound plays on the clips' "snd" events. */
class ShadowActor(view: ActorView) : SpineActor(view) {
    init {
        name = "cow"
        assetName = "grandpa"
        atlasName = "grandpa"
        skinNames = arrayOf("cow.skel")
        idleAnimation = "idle/default"
    }

    override fun onPlayTick(deltaTime: Float) {
        // About 30% of ticks pick the big moo, and the rest split evenly, about 35% each, between
        // moo_1 and the plain idle.
        val clip = if (Random.nextFloat() < 0.3f) "idle/moo_2_big" else listOf("idle/moo_1", "idle/default").random()
        // The listener plays the moo sound only for event type 5 named snd.
        spineObject.state.setAnimation(0, clip, false).setListener { _, type, _, name ->
            if (type == 5 && name == "snd") (getLandscape() as VillageLandscape).lifePart.soundManager.createSound("village/cow_moo").play()
        }
        // Queued with no delay after the one-shot clip, so the cow returns to its looping idle.
        spineObject.state.addAnimation(0, "idle/default", true, 0f)
        scheduleDelayedTick()
    }

    override fun onFinishedShow() = scheduleDelayedTick()
}
