/*
 * Each log call appends the line to MpLogger. It then goes to logcat when the VM name is "Dalvik",
 * or to stdout otherwise. The helper functions differ only in priority and tag.
 */
package rs.core

private const val TAG = "app"

private val onDevice = "Dalvik" == System.getProperty("java.vm.name")

private fun write(priority: Int, tag: String, msg: String) {
    MpLogger.append("$tag: $msg")
    if (onDevice) android.util.Log.println(priority, tag, msg) else println("$tag: $msg")
}

fun log(msg: String) = write(android.util.Log.INFO, TAG, msg)

fun logInfo(msg: String) = log(msg)

fun mpLog(msg: String) = log(msg)

fun p(msg: String) = write(android.util.Log.DEBUG, TAG, msg)

fun v(tag: String, msg: String) = write(android.util.Log.VERBOSE, tag, msg)

fun logTagged(tag: String, msg: String) = write(android.util.Log.INFO, tag, msg)

fun severe(msg: String) = write(android.util.Log.ERROR, TAG, msg)
