/*
 * Holds a group together: update returns early until every member of s.group() is on a barrier,
 * then finishes the others' current commands and this one.
 */
package app.actor.action

class BarrierCommand : Command() {

    private val name = "Barrier"

    override fun describe(): String {
        return name
    }

    override fun update(dt: Float) {
        for (member in s.group()) {
            if (member.commandQueue.currentType() != BarrierCommand::class) {
                return
            }
        }

        for (member in s.group()) {
            if (member != s) member.commandQueue.finishCurrent()
        }

        finish()
    }

}
