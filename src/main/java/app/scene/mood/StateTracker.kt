package app.scene.mood

import yo.lib.mp.gl.landscape.core.ActorView

/**
 * Grandpa's slow mood: a level in 0..1 that recovers over ten minutes of play. Below 0.1 he is tired (phase 0: idle
 * scripts); mood is 1 (happy) above 0.7, 2 (sad) below 0.2 or at night, else 0.
 */
class StateTracker(private val view: ActorView) {
    private var level = 0.5f

    fun reset() {
        level = 0.5f
    }

    /** dt in seconds. */
    fun update(dt: Float) {
        // From 0, full recovery takes 600 s of dt; from 0.5 it takes 300 s.
        level = (level + dt / 600f).coerceIn(0f, 1f)
    }

    fun level() = level

    fun setLevel(value: Float) {
        level = value.coerceIn(0f, 1f)
    }

    fun phase() = if (level < 0.1f) 0 else 1

    fun mood() = when {
        // Checked first, so at night the mood is 2 even above 0.7.
        level < 0.2f || !view.getContext().isDaytime() -> 2
        level > 0.7f -> 1
        else -> 0
    }

    fun favorsFrameScript() = level > 0.8f

    fun favorsIdleScript() = level < 0.3f

    fun isRestricted() = phase() == 0
}
