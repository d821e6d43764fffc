/*
 * Sends info text to the core log and throwables to ErrorReporter.
 */
package host

import errors.ErrorReporter
import rs.core.log

object HostLog {
    fun info(message: String) = log(message)

    fun error(t: Throwable) = ErrorReporter.report(t)
}
