/*
 * Plays and stops spine animations on numbered tracks and keeps actor.tracks and actor.trackNames
 * in step with the spine state. An empty name marks a stopped track. playAnimation either reuses
 * the running entry or starts a new one. It then sets mix and time scale, logs in debug, records
 * the result and notifies actor.onAnimationEvent.
 */
package app.scene.base

import app.spine.AnimationOptions
import app.spine.SpineActor
import platform.AppConfig
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

open class SpineAnimator(private val script: ActionContext) {
    private val spineObject: SpineObject
        get() = script.spineObject

    private val actor: SpineActor
        get() = script.actor

    fun reset() {
        actor.clearAnimationTracks()
    }

    /**
     * After stop the entry stays but the name is empty, so the track counts as inactive.
     */
    fun isTrackActive(index: Int): Boolean {
        return actor.tracks[index] != null && actor.trackNames[index].isNotEmpty()
    }

    open fun playAnimation(index: Int, data: AnimationOptions): SpineTrackEntry? {
        var track = actor.tracks[index]
        val previousTrack = track
        val currentName = actor.trackNames[index]
        // Reuse requires the same name, a playing entry, neither forced nor queued, and either an
        // unfinished entry or a looping request. Example: asking to loop "walk" while "walk" plays
        // only sets looping and notifies, with no restart.
        if (track != null && track.isPlaying && !data.isForced && data.name == currentName && !data.isQueued && (!track.isComplete || data.isLooping)) {
            // if track entry is not complete and desired is not queued we skip the code below.
            if (data.isLooping) {
                track.setLoop(true)
            }
            actor.onAnimationEvent(index, data, track)
            return actor.tracks[index]
        }
        // Track 0 never takes this first branch. A queued request is appended after the current
        // entry, and a positive delay first clears the track, then adds the animation with that
        // delay.
        if (index > 0 && actor.trackNames[index] == "") {
            // start the track from an empty animation
            spineObject.state.setEmptyAnimation(index, 0f)
            track = spineObject.state.addAnimation(index, data.name, data.isLooping, data.delay)
        } else if (data.isQueued) {
            track = spineObject.state.addAnimation(index, data.name, data.isLooping, data.delay)
        } else if (data.delay > 0.000001f) {
            spineObject.state.setEmptyAnimation(index, 0f)
            track = spineObject.state.addAnimation(index, data.name, data.isLooping, data.delay)
        } else {
            track = spineObject.state.setAnimation(index, data.name, data.isLooping)
        }
        // An unknown animation clears this track's records, logs a severe message and returns
        // null.
        if (track.isNull) {
            actor.trackNames[index] = ""
            actor.tracks[index] = null
            var msg = "===" + actor.name + ": No such animation \"" + data.name + "\" track:" + index
            if (spineObject.state.isNull) {
                msg += " (state.isNull=true)"
            }
            severe(msg)
            return null
        }
        // trackNames still holds the previous name here, so a NaN mix asks the script for the
        // transition from old to new.
        val mix = if (data.mixDuration.isNaN()) script.getTransitionDuration(actor.trackNames[index], data.name) else data.mixDuration
        // Example: speedScale 2 with data.speed 0.5 gives 1; a NaN or infinite speed uses the
        // script's per-track speed instead.
        var timeScale = script.speedScale * if (data.speed.isInfinite() || data.speed.isNaN()) script.getSpeedScale(index, data.name) else data.speed
        track.setMixDuration(mix)
        track.setTimeScale(timeScale)
        if (data.isReverse) {
            track.setReverse(true)
            spineObject.update(0f)
        }
        // Updating by zero applies the new entry's pose without advancing time.
        spineObject.update(0f)
        if (AppConfig.isDebug && (script.isLogging() || actor.isDebugLogging)) {
            val trackTime = track.trackDuration
            var msg = "===  " + actor.name + ": tr" + index + ": \"" + currentName + "\" > \"" + data.name + "\" mix=" + mix + " loop=" + data.isLooping + " dur=" + trackTime
            if (timeScale != 1f) {
                msg += " speed=" + timeScale
            }
            if (data.isQueued) {
                msg += " queue"
            }
            if (data.isReverse) {
                msg += " reverse"
            }
            if (data.isQueued && data.delay > 0.000001f) {
                msg += " delay=" + data.delay
            }
            p(msg)
            if (data.name == actor.trackNames[index]) {
                p("===  " + actor.name + ": condition to reuse: " + !data.isQueued + " && (" + (actor.tracks[index] != null && !actor.tracks[index]!!.isComplete) + " || " + data.isLooping + ")")
            }
        }
        // Records are written after logging, so the log shows the previous name as the source.
        actor.trackNames[index] = data.name
        actor.tracks[index] = track
        actor.onAnimationEvent(index, data, previousTrack)

        return track
    }

    fun play(index: Int, name: String, loop: Boolean = true, mix: Boolean = false): SpineTrackEntry? {
        return playAnimation(index, AnimationOptions(name, loop, mix))
    }

    /**
     * Stop animation by mixing the track to an empty animation
     */
    fun stop(index: Int, mix: Float = 0f) {
        // A track that is already stopped is left alone, and a NaN mix is treated as 0.
        if (actor.trackNames[index] == "") return
        val mixDuration = if (mix.isNaN()) 0f else mix
        spineObject.state.setEmptyAnimation(index, mixDuration)
        if (AppConfig.isDebug && (script.isLogging() || actor.isDebugLogging)) {
            p("===  " + actor.name + ": tr" + index + ": \"" + actor.trackNames[index] + "\" > \"" + "\" mix=" + mixDuration)
        }
        actor.trackNames[index] = ""
    }
}
