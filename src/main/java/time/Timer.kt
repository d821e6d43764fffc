package time

import android.os.SystemClock
import platform.Threads
import rs.core.event.EventDispatcher

/**
 * Fires onTick every delay ms, repeatCount times (0 = forever), on the thread that started it.
 * On the last repeat it is stopped before the dispatch.
 */
class Timer(private var delayMs: Long, private val repeatCount: Int = 0) {
    val onTick = EventDispatcher<Timer>()
    private var running = false
    private var count = 0
    private var startMs = 0L
    /**
     * A generation counter bumped by stop() and start(), so timeouts queued by an earlier run do
     * nothing.
     */
    private var run = 0

    fun start() {
        if (running) return
        running = true
        count = 0
        startMs = SystemClock.uptimeMillis()
        schedule(++run)
    }

    fun stop() {
        running = false
        run++
    }

    fun isRunning(): Boolean = running

    fun setDelay(ms: Long) {
        // Takes effect on the next schedule; an already queued timeout keeps its old delay.
        delayMs = ms
    }

    /** ms since start. */
    fun getElapsed(): Long = SystemClock.uptimeMillis() - startMs

    private fun schedule(r: Int) {
        // Falls back to the main thread when the caller has none.
        val thread = Threads.currentThread() ?: Threads.getMainThread()
        thread.setTimeout({
            if (running && r == run) {
                count++
                if (repeatCount > 0 && count >= repeatCount) stop() else schedule(r)
                onTick.dispatch(this)
            }
        }, delayMs)
    }

    /** A deadline delayMs from now. */
    class Delay(private val delayMs: Long) {
        private val deadline = SystemClock.uptimeMillis() + delayMs

        fun isExpired(): Boolean = SystemClock.uptimeMillis() >= deadline

        fun getDelayMs(): Long = delayMs
    }
}
