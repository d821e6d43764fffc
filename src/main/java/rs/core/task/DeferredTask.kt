package rs.core.task

import rs.core.thread.ThreadController

/** Builds its task on [thread], then runs it as a child back on its own thread. */
class DeferredTask(private val thread: ThreadController, private val builder: TaskBuilder) : AsyncTask() {
    override fun doStart() {
        // The gate keeps the task open while the builder runs on the other thread.
        val gate = ManualTask()
        add(gate)
        thread.post {
            val task = builder.build()
            threadController.post {
                // If this task ended meanwhile, the built task is not added.
                if (isRunning) {
                    // The child then reports on this task's thread.
                    task.threadController = threadController
                    add(task)
                    gate.done()
                }
            }
        }
    }
}
