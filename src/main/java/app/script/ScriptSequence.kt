package app.script

/** Runs its scripts one after another; cancelling it cancels the running one, a cancelled child cancels it. */
open class ScriptSequence(private vararg val scripts: ScriptBase) : ScriptBase() {
    private var index = -1

    override fun doStart() = next()

    private fun next() {
        if (isFinished) return
        // Past the last script the sequence finishes, so an empty one finishes as soon as it
        // starts.
        val s = scripts.getOrNull(++index) ?: return finish()
        // Added before start, so a child that ends at once still moves the sequence on.
        s.onFinish { if (it.isCancelled) cancel() else next() }
        s.start()
    }

    override fun tick(deltaMs: Long) {
        scripts.getOrNull(index)?.takeIf { it.isRunning }?.tick(deltaMs)
    }

    override fun onStop() {
        scripts.getOrNull(index)?.cancel()
    }
}
