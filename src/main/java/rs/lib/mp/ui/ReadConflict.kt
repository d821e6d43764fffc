package rs.lib.mp.ui

import rs.core.event.EventDispatcher

/** The y below which the landscape makes HUD text hard to read (-1 = nowhere). */
class ReadConflict {
    var level = -1
        private set
    val onChange = EventDispatcher<ReadConflict>()

    fun setLevel(value: Int) {
        // Setting an equal value sends no event.
        if (level == value) return
        level = value
        onChange.dispatch(this)
    }
}
