package rs.core.task

/** Waits delayMs on its thread, then runs task as a child (or finishes when there is none). */
class DelayTask(private val delayMs: Long, private val task: Task? = null) : AsyncTask() {
    override fun doStart() {
        // The gate holds the task open over the wait; with no task, releasing it finishes this
        // one.
        val gate = ManualTask()
        add(gate)
        threadController.setTimeout({
            if (isRunning) {
                task?.let { add(it) }
                gate.done()
            }
        }, delayMs)
    }
}
