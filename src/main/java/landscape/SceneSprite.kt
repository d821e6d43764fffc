/*
 * Steps a frame index from the renderer's ticker while the part plays, renaming its display object
 * after each new frame.
 */
package landscape


/** A frame-animated sprite of a scene (frameCount frames, a new one every frameInterval s while playing). */
class SceneSprite(name: String) : LandscapePart(name) {
    var frameInterval = 1f
    var distance = 0f
        private set
    var frameCount = 1
        private set
    var frame = 0
        private set
    private var elapsed = 0f
    /**
     * One lambda instance, so doPlay removes the same listener it added; ticker milliseconds
     * become seconds.
     */
    private val tick = { dt: Long -> advance(dt / 1000f) }

    fun setDistance(d: Float) {
        distance = d
    }

    fun setFrameCount(n: Int) {
        frameCount = n
    }

    fun advance(dt: Float) {
        elapsed += dt
        if (elapsed < frameInterval) return
        // Time past the interval is dropped; frames wrap, so with 3 frames frame 2 goes to 0.
        elapsed = 0f
        frame = (frame + 1) % frameCount
        getDob().name = name + "_" + frame
    }

    override fun doPlay(isPlay: Boolean) {
        val ticker = getContext().renderer.ticker
        if (isPlay) ticker.onTick.add(tick) else ticker.onTick.remove(tick)
    }
}
