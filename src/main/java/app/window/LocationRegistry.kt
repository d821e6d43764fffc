package app.window

/** Per-location weather digests, cached by location id. Nothing fills it in this slice. */
object LocationRegistry {
    class Digest(val id: String, val name: String) {
        var isDiscarded = false
            private set

        fun discard() {
            isDiscarded = true
        }
    }

    class Entry(val digest: Digest)

    private val entries = HashMap<String, Entry>()

    /**
     * The live map itself, so later changes show through the returned view.
     */
    fun getAll(): Map<String, Entry> = entries

    fun clear() {
        entries.clear()
    }
}
