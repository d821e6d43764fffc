package app.actor.action

import app.scene.base.ActionContext
import kotlin.reflect.KClass

/**
 * The commands of one script. The head becomes current: it is executed once, then updated each frame until it
 * finishes (Command.finish calls next()). Commands that finish in execute let the next one start in the same update.
 */
class CommandQueue(private val owner: ActionContext) {
    private val pending = ArrayList<Command>()
    private var current: Command? = null
    private var executed = false

    fun add(cmd: Command) {
        // Binds the command to this script before it can run.
        cmd.s = owner
        pending.add(cmd)
    }

    /** Inserts before the pending commands at index i (0 = right after the current one). */
    fun add(i: Int, list: List<Command>) {
        list.forEach { it.s = owner }
        pending.addAll(i, list)
    }

    /** Called by the current command when it finishes. */
    fun next() {
        current = null
    }

    fun current(): Command? = current

    fun currentType(): KClass<*>? = current?.type

    fun finishCurrent() {
        current?.finish()
    }

    fun isEmpty() = current == null && pending.isEmpty()

    fun hasPending() = pending.isNotEmpty()

    fun clear() {
        pending.clear()
        current = null
    }

    fun update(dt: Float) {
        // The current command gets update calls only after its execute has returned.
        current?.takeIf { executed }?.update(dt)
        // Loops so that commands finishing inside execute hand over to the next one in the same
        // frame; a command that stays current ends the loop.
        while (current == null && pending.isNotEmpty()) {
            val cmd = pending.removeAt(0)
            current = cmd
            executed = false
            owner.onActionBegin(cmd)
            cmd.execute()
            executed = true
        }
    }
}
