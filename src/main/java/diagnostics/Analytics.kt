package diagnostics

import rs.core.log

/** Logs analytics events; there is no backend. */
object Analytics {
    fun logEvent(name: String, params: Map<String, Any?>?) {
        // Without params, nothing follows the name.
        log("Analytics: $name" + (params?.let { " $it" } ?: ""))
    }
}
