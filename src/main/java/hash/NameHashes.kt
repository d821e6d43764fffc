package hash

object NameHashes {
    /** The same hash as DisplayObject.nameHash: String.hashCode. */
    fun hash(name: String): Int = name.hashCode()

    /** prefix+start … prefix+(start+count-1). */
    fun names(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }
}
