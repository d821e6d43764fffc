package app.actor.action

/** Keeps the actor moving as it was for ms, then finishes. */
class WaitCommand(ms: Number) : Command() {
    private val ms = ms.toLong()
    private var elapsed = 0f

    override fun describe() = "wait($ms)"

    override fun execute() {
        // Zero or negative ms finishes before any update, so no movement happens.
        if (ms <= 0) finish()
    }

    override fun update(dt: Float) {
        elapsed += dt * 1000f
        moveAndWait(dt) { elapsed >= ms }
    }
}
