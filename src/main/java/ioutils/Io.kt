/*
 * Closes a possibly null Closeable and ignores any IOException.
 */
package ioutils

import java.io.Closeable
import java.io.IOException

fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (e: IOException) {
    }
}
