package app.sound

/** A sound to play: loops (-1 forever, 0 once), pan -1..1, volume. */
class Sound(val path: String, private val manager: SoundManager) {
    /**
     * Starts as the path; changing it leaves path as is.
     */
    var name = path
    var loops = 0
    var pan = 0f
    var volume = 1f

    fun play() = manager.play(this)
}
