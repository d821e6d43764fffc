package app.actor.action

/** Shows or hides the village dog. */
class SetDogVisibleTask(private val visible: Boolean) : Command() {
    override fun describe() = "setDogVisible($visible)"

    override fun execute() {
        // With no dog in the landscape, nothing changes and the task still finishes.
        s.landscape.dog?.setVisible(visible)
        finish()
    }
}
