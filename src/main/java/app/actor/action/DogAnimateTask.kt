package app.actor.action

import math.Vector2

/** Walks (runs, if run) to a village point plus offset and stops there. */
class DogAnimateTask(private val node: Int, private val offset: Vector2 = Vector2(), private val run: Boolean = false) : Command() {
    override fun describe() = "animateTo($node, $offset, run=$run)"

    override fun execute() {
        // Inserted at 0, so the mode switch and then the stopping go run before anything already
        // queued; finishing lets them start this frame.
        s.commandQueue.add(0, listOf(SetModeCommand(if (run) "run" else "walk"), GoAction(node, offset).apply { setStop(true) }))
        finish()
    }
}
