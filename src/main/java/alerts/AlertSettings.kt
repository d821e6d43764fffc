package alerts

import rs.core.event.Signal

/** The user's alert preferences; onChange fires when they are edited. */
object AlertSettings {
    class Preferences {
        val onChange = Signal()
    }

    /**
     * There is one shared Preferences instance, and its onChange is the signal to listen to.
     */
    private val preferences = Preferences()

    fun getPreferences() = preferences
}
