package host

/** The window's sound state: master volume and pause. Landscape sounds read it; nothing is played in this slice. */
class SoundController {
    private var volume = 1f
    private var paused = false

    fun getVolume(): Float = volume

    fun setVolume(value: Float) {
        volume = value
    }

    fun isPaused(): Boolean = paused

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun dispose() {
        // Dispose only pauses; the volume is kept, and setPaused can undo the pause.
        paused = true
    }
}
