package app.scene.base

/** Marks the target the dog is playing with as locked. */
object PlayTarget {
    fun play(target: Target?) {
        // A null target does nothing; nothing here unlocks it.
        target?.locked = true
    }
}
