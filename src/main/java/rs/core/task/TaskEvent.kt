/*
 * Each event copies the task's unit counts when it is created, so later progress does not change
 * an event already sent.
 */
package rs.core.task

import rs.core.event.Event

class TaskEvent(val task: Task, type: String) : Event(type) {
    private val current = task.units
    private val total = task.totalUnits

    fun current(): Int = current
    fun total(): Int = total
}

interface TaskBuilder {
    fun build(): Task
}

/** Finishes only through done(), errorFinish() or cancel(). */
class ManualTask : Task()
