/*
 * A street creature that can play a random sound, scaled by depth and panned by screen position,
 * and perform one hop. start records worldY; after delay, each tick raises it along a triangle up
 * to amplitude and back over duration, then restores baseY.
 */
package app.street.creature

import street.StreetLife
import util.RandomUtils
import app.creature.Creature
import kotlin.math.abs

abstract class StreetCreature(private val streetCreatureContext: StreetCreatureContext) : Creature(streetCreatureContext) {
    val streetLife: StreetLife
        get() = streetCreatureContext.streetLife
    private var delay = 0f
    var sounds: Array<String>? = null
    private var active = false
    private var elapsed = 0f
    private var baseY = 0f
    private var amplitude = 40f
    private var duration = 250f
    var volume: Float = 1f

    fun start() {
        // A second start during a hop is ignored, so baseY is never captured mid-hop.
        if (active) return
        baseY = worldY
        active = true
        elapsed = 0f
    }

    protected fun playSound() {
        val soundManager: app.sound.SoundManager? = streetLife.soundManager
        val sounds = sounds
        if (soundManager == null || sounds==null) return
        val s = RandomUtils.pick(sounds)
        var volume = volume
        if (!streetLife.referenceZ.isNaN()){
            // Volume falls with the square of depth relative to referenceZ: at twice referenceZ it
            // plays at a quarter; a NaN referenceZ disables this.
            volume *= streetLife.referenceZ*streetLife.referenceZ/(worldZ*worldZ)
        }
        // This maps screenX from 0..viewWidth to a pan of -1..1, so mid-view gives 0; volume and
        // pan are both clamped before playing.
        val pan = screenX / streetLife.viewWidth * 2 - 1
        soundManager.createSound("core/" + s).also { it.volume = 1f.coerceAtMost(0f.coerceAtLeast(volume)); it.pan = 1f.coerceAtMost((-1f).coerceAtLeast(pan)) }.play()
    }

    fun setDuration(duration: Float){
        this.duration = duration
    }

    fun setDelay(delay: Float){
        this.delay = delay
    }

    fun setAmplitude(amp: Float){
        this.amplitude = amp
    }

    override fun tick(dt: Long) {
        if (isDisposed) return
        super.tick(dt)
        if (active) {
            elapsed += dt.toFloat()
            val t = elapsed - delay
            if (t >= 0) {
                val t = t / duration
                // Past the end of the hop, worldY returns to baseY and start can run again.
                if (t > 1) {
                    elapsed = 0f
                    active = false
                    worldY = baseY
                    return
                }
                // This forms a triangle: m goes 0→1→0 as t goes 0→0.5→1, so with amplitude 40,
                // t=0.25 is 20 above baseY.
                val m = 2 * (0.5f - abs(t - 0.5f))
                worldY = baseY + amplitude * m
            }
        }
    }
}
