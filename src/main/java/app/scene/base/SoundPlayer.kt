/*
 * Plays sounds for one script's actor, setting pan and volume from the actor's screen and world
 * position just before each play. Sounds come from the landscape's sound manager, by full path or
 * under village/, or arrive already created. The Delayed variants do the same work later through
 * setTimeout on the current thread, and checkNotNull throws if there is none.
 */
package app.scene.base

import platform.Threads
import math.Interpolation
import math.Vector2
import app.sound.Sound
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SoundPlayer(
    private val script: ActionContext
) {
    private val actor get() = script.actor

    fun setupSound(sound: Sound, loop: Boolean = false, volume: Float = 1f) {
        updatePanAndVolume(sound, volume)
        sound.loops = if (loop) -1 else 0
        sound.play()
    }

    fun loadSound(path: String, loop: Boolean = false, volume: Float = 1f): Sound {
        val sound = script.landscape.soundManager.createSound(path)
        setupSound(sound, loop, volume)
        return sound
    }

    /**
     * The sound is created only when the timeout fires, so no Sound is returned.
     */
    fun playPathDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        val thread = checkNotNull(Threads.currentThread())
        thread.setTimeout({ loadSound(path, loop, volume) }, delay)
    }

    fun playSoundDelayed(delay: Long, sound: Sound, loop: Boolean = false) {
        val thread = checkNotNull(Threads.currentThread())
        thread.setTimeout({ setupSound(sound, loop) }, delay)
    }

    fun loadVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): Sound {
        val sound = script.landscape.soundManager.createSound("village/$name")
        sound.name = name
        setupSound(sound, loop, volume)
        return sound
    }

    fun playVillageDelayed(delay: Long, name: String, loop: Boolean = false) {
        val thread = checkNotNull(Threads.currentThread())
        thread.setTimeout({ loadVillageSound(name, loop) }, delay)
    }

    fun updatePanAndVolume(sound: Sound, volume: Float = 1f) {
        val stage = script.stage
        // An actor off the stage (its landscape detached) plays its sound as it is, unpanned.
        if (stage == null) return
        val globalX = stage.localToGlobal(Vector2(actor.screenX, actor.screenY)).x
        // Maps global x from 0 to stage width onto -1 to 1: with width 800, x 600 gives pan 0.5;
        // off-stage actors go past ±1.
        val pan = 2 * globalX / stage.width - 1

        // Calculate worldDistanceFactor
        val worldZThreshold = 740f
        val worldZDifference = actor.worldZ - worldZThreshold
        // Depth up to 740 keeps factor 1; worldZ 1240 gives e^-1, about 0.37.
        val worldDistanceFactor =
            exp(-max(worldZDifference, 0f) / 500) // e^(-x) falloff

        // Calculate stereoDistanceFactor
        val relativeX = actor.screenX / stage.width - 0.5f
        val stereoDistanceFactor = Interpolation.interpolate(abs(relativeX), 0.65f, 0.50f)

        // Sounds panned further to the sides get quieter.
        val panVolumeFactor = exp(-abs(pan)) // e^(-x) falloff
        val volumeScale = 0.5f

        // Calculate the final volume based on all factors
        val finalVolume = panVolumeFactor * volume * volumeScale * worldDistanceFactor * stereoDistanceFactor

        val res = min(max(pan, -1f), 1f)

        sound.pan = res
        sound.volume = finalVolume
    }
}
