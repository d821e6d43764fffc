/*
 * Keeps the newest 300 log lines under a lock and returns them joined, trimmed to the last 10000
 * characters.
 */
package rs.core

/** Keeps the last log lines for crash details. */
object MpLogger {
    private const val MAX_LINES = 300
    private const val MAX_CHARS = 10000
    private val lines = ArrayDeque<String>()

    @Synchronized
    internal fun append(line: String) {
        lines.addLast(line)
        if (lines.size > MAX_LINES) lines.removeFirst()
    }

    @Synchronized
    fun buildLimitedLog(): String = lines.joinToString("\n").takeLast(MAX_CHARS)
}
