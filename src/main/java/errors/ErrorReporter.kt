package errors

import rs.core.severe

/** Keeps custom keys for crash details and logs reported throwables with them. No crash SDK. */
object ErrorReporter {
    /**
     * Insertion-ordered, so keys print in the order first set, and a repeated key keeps its place.
     */
    private val keys = LinkedHashMap<String, Any?>()

    @Synchronized
    fun putString(key: String, value: Any?) {
        keys[key] = value
    }

    fun putBoolean(key: String, value: Boolean) = putString(key, value)

    fun putInt(key: String, value: Int) = putString(key, value)

    @Synchronized
    fun report(t: Throwable) {
        severe("Reported: $t\nkeys=$keys\n${t.stackTraceToString()}")
    }
}
