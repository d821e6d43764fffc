package rs.core

/** A thrown or task-carried error: id is a code ("error", "network", "outOfMemory"), message is user text. */
open class RsError(val id: String, message: String?, val details: String? = null) : RuntimeException(message) {
    /**
     * Same as message; details never reach the user text.
     */
    val userMessage: String?
        get() = message

    override fun toString(): String = "RsError(id=$id, message=$message" + (details?.let { ", details=$it" } ?: "") + ")"
}
