package animation

import android.os.SystemClock
import time.Ticker
import kotlin.math.PI
import kotlin.math.cos

/**
 * Eases a property from its value at start() to the target over the duration, on its own Ticker.
 * Listeners hear Start on start(); End at the end; Cancel then End on cancel().
 */
class Tween(private val get: () -> Float, private val set: (Float) -> Unit) {
    interface Listener {
        fun onAnimationStart(animation: Tween)
        fun onAnimationEnd(animation: Tween)
        fun onAnimationCancel(animation: Tween)
        fun onAnimationRepeat(animation: Tween)
    }

    private val listeners = ArrayList<Listener>()
    private val ticker = Ticker()
    private var durationMs = 300L
    private var target = 0f
    private var from = 0f
    private var startMs = 0L
    private var running = false

    init {
        // Each tick recomputes the value from elapsed uptime, so the tick rate does not change the
        // timing.
        ticker.onTick.add { _: Long -> update() }
    }

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun setTarget(v: Float) {
        target = v
    }

    fun isRunning(): Boolean = running

    fun addListener(l: Listener) {
        listeners.add(l)
    }

    fun removeAllListeners() = listeners.clear()

    fun start() {
        // Starts from the current value, so a restart mid-tween continues from where the property
        // is.
        from = get()
        startMs = SystemClock.uptimeMillis()
        running = true
        // Iterates over a copy, so a listener may add or remove listeners during the callback.
        listeners.toList().forEach { it.onAnimationStart(this) }
        ticker.start()
    }

    /** Stops where it is. */
    fun cancel() {
        if (!running) return
        finish(cancelled = true)
    }

    /** Jumps to the target. */
    fun end() {
        if (!running) return
        set(target)
        finish(cancelled = false)
    }

    fun dispose() {
        listeners.clear()
        ticker.stop()
        running = false
    }

    private fun update() {
        // Eased as cos((t+1)π)/2+0.5: t=0 gives 0, t=0.5 gives 0.5, t=1 gives 1.
        val t = (SystemClock.uptimeMillis() - startMs).toFloat() / durationMs
        // At or past the duration, the property snaps to the target and the tween finishes through
        // end().
        if (t >= 1f) return end()
        set(from + (target - from) * (cos((t + 1) * PI).toFloat() / 2f + 0.5f))
    }

    private fun finish(cancelled: Boolean) {
        // running is cleared before the callbacks, so a listener may call start() again.
        running = false
        ticker.stop()
        val ls = listeners.toList()
        if (cancelled) ls.forEach { it.onAnimationCancel(this) }
        ls.forEach { it.onAnimationEnd(this) }
    }
}
