/*
 * Keeps the unrecycled NativeBitmap instances in a set, and every access synchronizes on that set.
 */
package bitmap

import java.util.Collections
import java.util.IdentityHashMap

/** The bitmaps not yet recycled, for leak checks. */
object BitmapManager {
    /**
     * Identity-based, so two bitmaps that compare equal are still tracked separately.
     */
    private val items = Collections.newSetFromMap(IdentityHashMap<NativeBitmap, Boolean>())

    internal fun add(b: NativeBitmap) = synchronized(items) { items.add(b) }

    internal fun remove(b: NativeBitmap) = synchronized(items) { items.remove(b) }

    fun hasItems(): Boolean = synchronized(items) { items.isNotEmpty() }

    fun dumpItems(): String = synchronized(items) { items.joinToString("\n") }
}
