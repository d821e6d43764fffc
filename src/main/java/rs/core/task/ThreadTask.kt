package rs.core.task

import rs.core.RsError
import rs.core.thread.ThreadController

/** Runs doRun() on [thread]; finishes (or fails, if it throws) back on its own thread. */
abstract class ThreadTask(private val thread: ThreadController) : Task() {
    protected abstract fun doRun()

    override fun doStart() {
        thread.post {
            // Checked only before doRun; a cancel during it goes unseen, and the later done() then
            // does nothing.
            if (isCancelled) return@post
            val result = try {
                doRun()
                null
            } catch (e: Exception) {
                RsError("error", e.message)
            }
            // The task always ends on its own thread, never on the one doRun ran on.
            threadController.post {
                if (result == null) done() else errorFinish(result)
            }
        }
    }
}
