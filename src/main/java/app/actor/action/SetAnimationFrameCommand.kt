/*
 * Shows a single frame of an animation on track 0, either at once or posted to the actor's thread
 * controller when async is set.
 */
package app.actor.action

open class SetAnimationFrameCommand(private val animName: String) : Command() {

    private var frame = 0

    private var async = false

    override fun describe(): String {
        return "setAnimationFrame($animName)"
    }

    override fun execute() {
        if (async) s.actor.getThreadController().post {
            applyFrame()
        }
        else {
            applyFrame()
        }
    }

    private fun applyFrame() {
        // The animation is set without looping, its name is recorded in trackNames[0], and it is
        // stopped before seeking.
        val anim = s.spineObject.setAnimation(0, animName, false)
        s.actor.trackNames[0] = animName
        anim.stop()

        // Frames count at 30 per second, so frame 45 seeks to 1.5.
        anim.setTrackTime(frame / 30f)
        finish()
    }

    fun setAsync(async: Boolean) {
        this.async = async
    }

    fun setFrame(frame: Int) {
        this.frame = frame
    }
}
