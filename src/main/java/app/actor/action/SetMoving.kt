package app.actor.action

/** Turns the script's ground physics on or off. */
class SetMoving(private val moving: Boolean) : Command() {
    override fun describe() = "setMoving($moving)"

    override fun execute() {
        // Finishes at once, so the next command starts in the same frame.
        s.isMoving = moving
        finish()
    }
}
