package rs.core.thread

import android.os.Handler
import android.os.Looper

/**
 * Runs work on one thread through a Handler on its Looper. The GL controller is a subclass (no
 * looper) whose post goes to the GL queue and whose loop is the frame loop.
 */
open class ThreadController(val name: String, val looper: Looper?) {
    /**
     * No looper means no handler; post and setTimeout then throw unless a subclass overrides them.
     */
    private val handler = looper?.let { Handler(it) }
    private var disposed = false
    private val queue = Queue()

    /** Queues r; never runs it inline. Dropped after dispose(). */
    open fun post(r: Runnable) {
        // After dispose, posts are dropped silently.
        if (!disposed) queue.add(r)
    }

    /** The tasks posted and not run yet. */
    fun queue(): Queue = queue

    open fun setTimeout(block: () -> Unit, delayMs: Long) {
        // Delayed blocks bypass the queue, so flush() never runs them early; dispose() still
        // removes them through the handler.
        if (!disposed) checkNotNull(handler).postDelayed(block, delayMs)
    }

    /**
     * False for a controller without a looper; the GL subclass overrides it.
     */
    open fun isCurrentThread(): Boolean = looper != null && looper.thread === Thread.currentThread()

    fun assertThread() {
        check(isCurrentThread()) { "Not on thread \"$name\", current thread is \"${Thread.currentThread().name}\"" }
    }

    open fun isDisposed(): Boolean = disposed

    open fun dispose() {
        disposed = true
        // Drops pending handler messages and queued tasks; a task already running still completes.
        handler?.removeCallbacksAndMessages(null)
        queue.clear()
    }

    /** Posted tasks in order; each post sends a handler message that runs its task unless a flush ran it first. */
    inner class Queue {
        private val tasks = ArrayDeque<Runnable>()

        internal fun add(r: Runnable) {
            val task = object : Runnable {
                override fun run() {
                    // Runs only if still queued: once a flush or clear has removed it, the handler
                    // message is a no-op, so each task runs at most once.
                    if (synchronized(tasks) { tasks.remove(this) }) r.run()
                }
            }
            // Queued before the handler post, so the message always finds its task.
            synchronized(tasks) { tasks.addLast(task) }
            checkNotNull(handler).post(task)
        }

        internal fun clear() = synchronized(tasks) { tasks.clear() }

        private var flushing = false

        /**
         * Runs the tasks posted so far now, on this thread; those posted meanwhile wait their turn,
         * and a flush from within a flushed task does nothing.
         */
        fun flush() {
            assertThread()
            if (flushing) return
            flushing = true
            try {
                // Each wrapper removes itself before running, so its handler message later does
                // nothing.
                synchronized(tasks) { tasks.toList() }.forEach { it.run() }
            } finally {
                // Reset even when a task throws, so later flushes still work.
                flushing = false
            }
        }
    }

    open fun getLoop(): Loop = NO_LOOP

    interface Loop {
        fun start() {}
    }

    fun execute(r: Runnable) = post(r)
    fun enqueue(r: Runnable) = post(r)
    fun runLater(r: Runnable) = post(r)
    fun schedule(r: Runnable) = post(r)
    fun queueEvent(r: Runnable) = post(r)
    fun checkThread() = assertThread()

    private companion object {
        val NO_LOOP = object : Loop {}
    }
}
