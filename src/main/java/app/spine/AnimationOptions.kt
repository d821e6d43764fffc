package app.spine

/** How to play a clip on a track. NaN mix or time scale: the script decides (getTransitionDuration, getSpeedScale). */
class AnimationOptions @JvmOverloads constructor(
    trackName: String,
    loop: Boolean = true,
    queue: Boolean = false,
    @Suppress("UNUSED_PARAMETER") queueLoop: Boolean = false,
    queueDuration: Float = 0f,
    val mixDuration: Float = Float.NaN,
    timeScale: Float = Float.NaN,
    forced: Boolean = false,
    reverse: Boolean = false,
) {
    val name = trackName
    /**
     * Loops unless false is passed.
     */
    val isLooping = loop
    val isQueued = queue
    /** Seconds to wait after the previous entry before a queued clip starts. */
    val delay = queueDuration
    /**
     * NaN unless given, which leaves the speed to the script's getSpeedScale.
     */
    val speed = timeScale
    val isForced = forced
    val isReverse = reverse
}
