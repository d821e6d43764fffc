package rs.core.task

/** Mirrors a task it does not own: starts it if needed and finishes as it does. Never disposes it. */
class DelegatingTask(private val target: Task) : Task() {
    private val targetListener: (TaskEvent) -> Unit = { mirror() }

    override fun doStart() {
        // A finished target is mirrored at once, because start() on it throws unless restart is
        // allowed.
        if (target.isFinished) {
            mirror()
            return
        }
        // Listening before start catches a target that finishes inside its own start().
        target.onFinishSignal.addOnce(targetListener)
        if (!target.isRunning) target.start()
    }

    private fun mirror() {
        val e = target.error
        when {
            e != null -> errorFinish(e)
            target.isCancelled -> cancel()
            else -> done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Detaches when this task ends on its own, e.g. cancelled, so a later target finish is not
        // mirrored.
        target.onFinishSignal.remove(targetListener)
    }
}
