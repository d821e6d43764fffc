package animation

/** A Tween.Listener that ignores everything; override what you need. */
open class AnimationAdapter : Tween.Listener {
    override fun onAnimationStart(animation: Tween) {}

    /**
     * cancel() sends End after Cancel, so cleanup placed here runs either way.
     */
    override fun onAnimationEnd(animation: Tween) {}

    override fun onAnimationCancel(animation: Tween) {}

    override fun onAnimationRepeat(animation: Tween) {}
}
