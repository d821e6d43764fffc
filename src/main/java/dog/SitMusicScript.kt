/*
 * Keeps the dog seated at the bench. Each idle tick howls after a random delay while "music_play"
 * is in the queue, and once it is gone the dog stands up, sniffs and ends.
 */
package dog

import app.actor.action.DogSniffTask
import app.actor.action.EndCommand
import app.spine.SpineActor
import kotlin.random.nextLong
import random.RandomSource

class SitMusicScript(actor: SpineActor): DogBehavior(actor) {
    override fun onStart() {
        playAnimation("sit/start")
        addCommand(SitCommand(false))
    }

    override fun onIdle() {
        if (taskQueue.has("music_play")) {
            // The range is inclusive, so the delay runs from 0 up to and including 5000.
            addDelay(RandomSource.nextLong(0L..5000L))
            addCommand(Howl(0))
        } else {
            playAnimation("sit/end")
            addCommand(DogSniffTask())
            // Queued last, after the stand-up clip and the sniff have been queued.
            addCommand(EndCommand())
        }
    }
}
