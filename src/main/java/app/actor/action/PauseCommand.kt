package app.actor.action

/**
 * Holds the queue: for ms when ms > 0, else until something finishes it (a barrier, finishCurrent) or a command is
 * queued behind it (a retarget from an update handler).
 */
class PauseCommand(private val ms: Long = 0) : Command() {
    private var elapsed = 0f

    override fun describe() = "pause($ms)"

    override fun update(dt: Float) {
        elapsed += dt * 1000f
        // elapsed is in ms from dt in seconds; with ms at 0, the command waits for a queued
        // command.
        if (if (ms > 0) elapsed >= ms else s.commandQueue.hasPending()) finish()
    }
}
