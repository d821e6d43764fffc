package app.actor.action

/** Ends the script once its queue has run out (this is its last command). */
class EndCommand : Command() {
    override fun describe() = "end"

    override fun execute() {
        // Ends the script first, then lets the queue advance.
        s.finish()
        finish()
    }
}
