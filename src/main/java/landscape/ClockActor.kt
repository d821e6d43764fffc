package landscape

import time.TimeUtil

/** A clock of a scene showing the landscape's local time ("HH:mm", as its display name). */
class ClockActor(name: String, val distance: Float) : LandscapePart(name) {
    val text: String
        get() {
            val t = getContext().momentModel.moment.localTime
            // The time is in ms, so the minutes are t / 60000 % 60; e.g. 32,700,000 gives 545 % 60
            // = 5, shown as "05".
            return "%02d:%02d".format(TimeUtil.getHour(t), t / 60000 % 60)
        }

    override fun doAttach() {
        // The name is set once per attach and is not updated as the time passes.
        getDob().name = name + " " + text
    }
}
