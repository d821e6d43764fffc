/*
 * Sets one skeleton slot's attachment by name when executed and finishes at once.
 */
package app.actor.action

class SetAttachmentCommand(private val slot: String, private val attachment: String) : Command() {

    override fun describe(): String {
        return "SetAttachment"
    }

    override fun execute() {
        s.spineObject.setAttachment(slot, attachment)
        finish()
    }


}
