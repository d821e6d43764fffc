package app.actor.action

import math.Vector2

/** Walks to (x, z) and stops there: puts a stopping GoAction in front of the queue. */
class WalkToCommand(private val x: Float, private val z: Float) : Command() {
    override fun describe() = "walkTo($x, $z)"

    override fun execute() {
        // z becomes the vector's y; the walk is inserted ahead of everything still pending.
        s.commandQueue.add(0, listOf(GoAction(Vector2(x, z)).apply { setStop(true) }))
        finish()
    }
}
