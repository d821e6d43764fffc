package rs.core.task

/**
 * A task made of child tasks. Children added while it runs start at once; "successive" children
 * wait for the earlier successive ones. It finishes when doStart() has run and every child has
 * finished; a failing non-optional child fails it.
 */
open class AsyncTask : Task() {
    private class Child(val task: Task, val optional: Boolean, val successive: Boolean)

    // Another thread may add a child while this one walks them (the GL side joins the preload).
    private val children = java.util.concurrent.CopyOnWriteArrayList<Child>()
    private var startDone = false

    init {
        // Completion waits until doStart() returns, so the first child to end cannot finish the
        // task while doStart() is still adding children.
        afterStartHook = Runnable {
            startDone = true
            update()
        }
    }

    fun add(task: Task, optional: Boolean = false, mode: String = "parallel") {
        // A task added twice is ignored, so its parentHook is set once.
        if (children.any { it.task === task }) return
        val child = Child(task, optional, mode == "successive")
        children.add(child)
        // Children may end on any thread; their news is brought back to this task's thread.
        task.parentHook = Runnable {
            if (threadController.isCurrentThread()) onChildChange(child) else threadController.post { onChildChange(child) }
        }
        if (isRunning) update()
    }

    private fun onChildChange(child: Child) {
        if (!isRunning) return
        val t = child.task
        val e = t.error
        // An optional or cancelled child's error does not fail the parent; only the first failure
        // is reported.
        if (e != null && !child.optional && !t.isCancelled) {
            if (error == null) errorFinish(e)
            return
        }
        update()
    }

    private fun update() {
        if (!isRunning) return
        var blocked = false
        for (c in children.toList()) {
            val t = c.task
            // Successive children behind an unfinished successive one wait; parallel ones start
            // regardless of position.
            if (c.successive && blocked) continue
            if (!t.isStarted && !t.isFinished) t.start()
            // A child that fails inside its start() may already have ended this task.
            if (!isRunning) return
            if (c.successive && !t.isFinished) blocked = true
        }
        // An optional child held open by a retryable error counts as settled; cancelled children
        // count as finished.
        if (startDone && error == null && children.all { it.task.isFinished || (it.optional && it.task.error != null) }) done()
    }

    override fun getUnits(): Int = super.getUnits() + children.sumOf { it.task.units }

    override fun getTotalUnits(): Int = super.getTotalUnits() + children.sumOf { it.task.totalUnits }

    override fun doRetry(manual: Boolean) {
        for (c in children.toList()) {
            // Only children kept running by a retryable error are retried.
            if (c.task.error != null && c.task.isRunning) c.task.retry()
        }
        update()
    }

    override fun doFinish(e: TaskEvent) {
        if (isCancelled || error != null) {
            // On failure or cancel, children still running are cancelled too.
            for (c in children.toList()) c.task.cancel()
        }
    }

    override fun start() {
        // Reset so that a restart waits for doStart() again.
        startDone = false
        super.start()
    }
}
