package support

import platform.Threads
import rs.core.thread.ThreadController

/**
 * One-shot timer with back-off: start() fires the callback after the current delay (5 s, doubled
 * after each firing up to 60 s) on the creating thread. reset() stops it and restores 5 s.
 */
class RetryTimer(private val callback: () -> Unit) {
    var name = "RetryTimer"
    /**
     * A thread without a controller falls back to the main thread.
     */
    private val thread: ThreadController = Threads.currentThread() ?: Threads.getMainThread()
    private var delayMs = FIRST_DELAY_MS
    private var generation = 0
    private var disposed = false

    var isRunning = false
        private set

    fun start() {
        if (isRunning || disposed) return
        isRunning = true
        // Each start or stop bumps the generation, so a timeout from an earlier start does
        // nothing.
        val id = ++generation
        thread.setTimeout({
            if (id == generation && isRunning) {
                // This is cleared before the callback so the callback may start() again.
                isRunning = false
                // The delay doubles before the callback, giving waits of 5, 10, 20, 40, 60, 60 s.
                delayMs = (delayMs * 2).coerceAtMost(MAX_DELAY_MS)
                callback()
            }
        }, delayMs)
    }

    fun stop() {
        isRunning = false
        generation++
    }

    fun reset() {
        stop()
        delayMs = FIRST_DELAY_MS
    }

    fun dispose() {
        stop()
        // After dispose, start() does nothing.
        disposed = true
    }

    companion object {
        const val FIRST_DELAY_MS = 5000L
        const val MAX_DELAY_MS = 60000L
    }
}
