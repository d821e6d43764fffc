/*
 * Makes the actor visible and switches its mode: "walk" and "run" call the mode setters, and any
 * other string becomes the base animation; finishes immediately.
 */
package app.actor.action

class SetModeCommand(private val mode: String) : Command() {

    private val description = "setMode($mode)"

    override fun describe(): String {
        return description
    }

    override fun execute() {
        s.actor.setVisible(true)
        if (mode == "walk") {
            s.setWalkMode()
        }
        else if (mode == "run") {
            s.setRunMode()
        }
        else {
            s.actor.setBaseAnimation(mode)
        }
        finish()
    }
}
