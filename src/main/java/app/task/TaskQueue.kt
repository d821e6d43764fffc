package app.task

import activity.ActivityHub

/**
 * The village's activity board ("milk_bowl", "dog_fetch", "beware_road"…). Adding a task tells the listeners of its
 * name (and those registered for all names); it stays queued until taken or removed.
 */
class TaskQueue {
    open class Task(val name: String, val owner: Any?, val value: Int = 0, val duplicatable: Boolean = false, val isStatic: Boolean = false)

    class BarkTask(name: String, owner: Any?) : Task(name, owner)

    class Event(val name: String, val source: Any?, val offsetX: Float = 0f)

    interface Listener {
        fun onEvent(e: Any)
    }

    private val tasks = ArrayList<Task>()
    private val listeners = ArrayList<Pair<String?, Any>>()

    fun add(task: Task) {
        // A task that is not duplicatable is dropped, with no listener told, when one of that name
        // is already queued.
        if (!task.duplicatable && has(task.name)) return
        tasks.add(task)
        // A copy, so a listener may register or unregister while it is being told.
        for ((name, l) in listeners.toList()) {
            // A null name marks a listener that hears every task.
            if (name != null && name != task.name) continue
            // The task's value goes out as the event's offsetX; a listener of any other type is
            // skipped.
            @Suppress("UNCHECKED_CAST")
            when (l) {
                is Listener -> l.onEvent(Event(task.name, task.owner, task.value.toFloat()))
                is ActivityHub.Listener<*> -> (l as ActivityHub.Listener<ActivityHub.Event>).onEvent(ActivityHub.Event(task.name, task.owner))
            }
        }
    }

    fun has(name: String) = tasks.any { it.name == name }

    fun remove(name: String) {
        tasks.removeAll { it.name == name }
    }

    /** Removes and returns the first task of that name. */
    fun takeTask(name: String): Task? = tasks.firstOrNull { it.name == name }?.also { tasks.remove(it) }

    /** l (a Listener or an ActivityHub.Listener) hears tasks named name. */
    fun register(name: String, l: Any) {
        listeners.add(name to l)
    }

    fun unListen(name: String, l: Any) {
        // Removes one entry only, and only if both name and listener match a registration.
        listeners.remove(name to l)
    }

    /** l hears every task. */
    fun register(l: Listener) {
        listeners.add(null to l)
    }

    fun unregister(l: Any) {
        // Drops l under every name, the all-names entry included.
        listeners.removeAll { it.second == l }
    }
}
