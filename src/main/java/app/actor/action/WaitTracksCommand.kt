/*
 * Waits until every listed track is idle, moving the actor on each update meanwhile. It can also
 * wait until track 0 ends its current loop cycle, or reaches that cycle's middle. With stopNow the
 * listed tracks are stopped with a 0.3 mix at execute; otherwise each is stopped on the update
 * that completes the wait.
 */
package app.actor.action

class WaitTracksCommand(private val level: Array<Int>, private val stopNow: Boolean) : Command() {

    private var waitCycle = false
    private var waitForHalfCycle = false
    private var cycleStarted = false
    private var cycleProgress = 0f
    private var mix = 0.3f

    constructor(): this(emptyArray(), false)

    /**
     * A track counts as busy when it exists, is not complete and has an animation name; the first
     * busy track ends the scan.
     */
    private fun isWaitComplete(): Boolean {
        var shouldEnd = true
        for (l in level) {

            val tracks = s.actor.tracks
            val trackEntry = tracks[l]
            if (trackEntry != null && !trackEntry.isComplete() && trackEntry.getAnimationName() != null) {
                shouldEnd = false
                break
            }
        }

        if (waitCycle || waitForHalfCycle) {
            val trackEntry = s.actor.tracks[0]
            if (trackEntry != null) {
                // On the first check, track 0 stops looping and its time is wrapped into the
                // current cycle, so isComplete marks that cycle's end. For example, time 7.5 on a
                // 2-long loop becomes 1.5, with cycleProgress 0.75.
                if (!cycleStarted) {
                    cycleStarted = true
                    trackEntry.setLoop(false)
                    val duration = trackEntry.getTrackDuration()
                    val time = trackEntry.getTrackTime()
                    val remainder = time%duration
                    trackEntry.setTrackTime(remainder)
                    cycleProgress = remainder/duration
                }
                // If the cycle was already past its middle when waiting began, half-cycle mode
                // waits for the cycle end instead; otherwise it ends once progress reaches 0.5.
                if (waitForHalfCycle) {
                    if (cycleProgress > 0.5f) {
                        shouldEnd = shouldEnd && trackEntry.isComplete()
                    }
                    else {
                        val progress = trackEntry.getTrackTime() / trackEntry.getTrackDuration() % 1f
                        shouldEnd = shouldEnd && (progress >= 0.5f)
                    }
                } else {
                    shouldEnd = shouldEnd && trackEntry.isComplete()
                }
            }

        }

        // Stopping here happens inside the predicate, so the tracks stop on the same update that
        // finishes the command, and only when execute did not already stop them.
        if (shouldEnd) {
            if (!stopNow) {
                for (l in level) {
                    s.animator.stop(l)
                }
            }
        }

        return shouldEnd
    }

    override fun describe(): String {
        return "waitTracks([${level.joinToString(",")}], stopNow=${stopNow}, waitCycle=${waitCycle}, mix=${mix})"
    }

    override fun update(dt: Float) {
        moveAndWait(dt) {
            return@moveAndWait isWaitComplete()
        }
    }

    override fun execute() {
        if (stopNow) {
            for (l in level) {
                s.animator.stop(l, mix)
            }
        }
    }


    /**
     * Also waits for the end of the current cycle of track 0.
     */
    fun setWaitCycle(waitCycle: Boolean) {
        this.waitCycle = waitCycle
    }

    /**
     * Also waits for track 0 to reach the middle or the end of its current cycle.
     */
    fun setWaitForHalfCycle(waitForHalfCycle: Boolean) {
        this.waitForHalfCycle = waitForHalfCycle
    }

}
