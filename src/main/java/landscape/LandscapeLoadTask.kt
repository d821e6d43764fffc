package landscape

import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Gives the landscape its context, initialises it and requests its content; finishes with the
 * content task, or with its error at the first failure (the landscape itself stays retryable).
 * Disposing this task leaves the landscape alone: the nest owns it.
 */
class LandscapeLoadTask(private val context: LandscapeContext, val landscape: Landscape) : Task() {
    /**
     * An error wins over cancellation, and only a clean finish calls done().
     */
    private val contentListener = { e: TaskEvent ->
        val error = e.task.error
        if (error != null) errorFinish(error) else if (e.task.isCancelled) cancel() else done()
    }

    init {
        name = "LandscapeLoadTask, $landscape"
    }

    override fun doStart() {
        // The context is given before init, since init registers on it.
        landscape.context = context
        landscape.init()
        val content = landscape.contentTask
        // Listeners come before the request, so a task that finishes at once is not missed.
        content.onErrorSignal.add(contentListener)
        content.onFinishSignal.add(contentListener)
        landscape.setContentRequested(true, false)
        // A content task that finished on an earlier load fires no new event, so its outcome is
        // read now.
        if (content.isFinished) contentListener(TaskEvent(content, "finish"))
    }

    override fun doFinish(e: TaskEvent) {
        // Removing the listeners stops a later retry of the content from finishing this task
        // again.
        landscape.contentTask.onErrorSignal.remove(contentListener)
        landscape.contentTask.onFinishSignal.remove(contentListener)
    }
}
