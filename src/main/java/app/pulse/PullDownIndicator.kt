/*
 * Drives a pull-to-refresh indicator from the landscape's gesture controller. Drags move a
 * RefreshSwitch down by the pull, fade it in and rotate it. A release after a pull of more than 60
 * density-scaled units asks the model to reload weather. init registers the gesture listeners and
 * detach must remove them. moveView either snaps the view or tweens its y; during the tween, a
 * ticker listener recomputes alpha and rotation from the view's actual y, and the tween's end
 * removes that listener.
 */
package app.pulse

import animation.Tween
import animation.AnimationAdapter
import animation.Tweens
import math.MathUtil
import platform.Threads
import display.Display
import java.util.HashMap
import kotlin.math.max
import landscape.GestureController
import rs.core.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import app.tablet.LandscapeView
import rs.lib.mp.ui.Control
import app.pulse.RefreshSwitch

open class PullDownIndicator(private val screen: LandscapeView) {
    private var target: RefreshSwitch? = null
    private var tween: Tween? = null
    /**
     * x and y hold the last position applied by moveView. targetX and targetY are the resting
     * anchor from setTarget, offsetY is the pull in pixels, and distance is that pull divided by
     * display density.
     */
    private var y = Float.NaN
    private var x = Float.NaN
    private var targetX = Float.NaN
    private var targetY = Float.NaN
    private var offsetY = Float.NaN
    private var distance = Float.NaN

    private val gestureController: GestureController
        get() = this.screen.landscapeNest.getGestureController()

    /**
     * Does nothing, but it is kept as a field so detach can remove the same instance it added to
     * onPress.
     */
    private val noopListener: EventListener<Any?> = NoopListener()

    private class NoopListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {}
    }

    private val releaseListener: EventListener<Any?> = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Clearing the offset sends the view back toward its anchor before the threshold
                // check.
                this@PullDownIndicator.offsetY = 0.0F
                this@PullDownIndicator.moveView()

                if (this@PullDownIndicator.distance > 60.0f) {
                    this@PullDownIndicator.requestWeatherUpdate()
                }
                // The pull is over: a later release without a drag does not reload again.
                this@PullDownIndicator.distance = 0.0f
            }
        }

    private val dragListener: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
                override fun onEvent(value: RsMotionEvent) {
                    val layout = checkNotNull(this@PullDownIndicator.gestureController.getLayout())
                    val y = value.getY()

                    // The pull is measured from the layout's top position, and moving above it
                    // clamps to 0. For example, touch y 300, layout y 180 and density 2 give dy
                    // 120 and distance 60.
                    var dy: Float = max(0.0f, y - layout.getPosition()[1])

                    this@PullDownIndicator.distance = dy / Display.getDensity()
                    this@PullDownIndicator.applyPullDistance(distance)

                    this@PullDownIndicator.offsetY = dy
                    this@PullDownIndicator.moveView()
                }
            }


    private val updateListener: EventListener<Any?> = object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    val view = checkNotNull(this@PullDownIndicator.target)
                    if (view.y.isNaN()) {
                        return
                    }

                    // While the view slides back, the pull is derived from its actual y, so alpha
                    // and rotation fall with it.
                    val d = max(0f, view.y - this@PullDownIndicator.targetY) / Display.getDensity()
                    this@PullDownIndicator.applyPullDistance(d)
                }
            }

    private val tweenListener: AnimationAdapter = object : AnimationAdapter() {
                override fun onAnimationEnd(animation: Tween) {
                    val ticker = this@PullDownIndicator.screen.requireStage().getRenderer().ticker
                    val event = checkNotNull(ticker.onTick)
                    event.remove(this@PullDownIndicator.updateListener)
                }
            }

    init {
        val gestureController = this.gestureController
        val noopListener = this.noopListener
        gestureController.onPress.add(noopListener)
        gestureController.onDrag.add(this.dragListener)
        gestureController.onRelease.add(this.releaseListener)
    }

    fun detach() {
        val gestureController = this.gestureController
        gestureController.onPress.remove(this.noopListener)
        gestureController.onDrag.remove(this.dragListener)
        gestureController.onRelease.remove(this.releaseListener)

        val tween = this.tween
        // A tween exists only if moveView ever animated. Its listeners are stripped before cancel
        // so the end handler does not also run.
        if (tween != null) {
            tween.removeAllListeners()
            tween.cancel()
            this.tween = null

            val ticker = this.screen.requireStage().getRenderer().ticker
            val event = checkNotNull(ticker.onTick)
            if (!event.has(this.updateListener)) {
                return
            }
            event.remove(this.updateListener)
        }
    }

    protected fun applyPullDistance(d: Float) {
        // Pulls of 5 to 60 map to view alpha 0 to 1 and arrow alpha 0 to 0.7; past 60 the arrow
        // jumps to full, times the theme's "alpha". Rotation is d·π/60, e.g. 30 gives π/2.
        val n = MathUtil.map(d, 5.0f, 60.0f, 0.0f, 1.0f)
        val view = this.target ?: return
        view.alpha = n
        val alpha = MathUtil.map(d, 5.0f, 60.0f, 0.0f, 0.7f)

        val alpha2 = if (d > 60.0f) 1.0f else alpha
        view.getArrow().alpha = (alpha2 * view.requireStage().getUiManager().getFloat("alpha"))
        view.rotation = (d * Math.PI / 60.0f).toFloat()
    }

    fun getOrCreateView(): Control {
        var view = this.target
        if (view == null) {
            view = RefreshSwitch()
            this.target = view
            // The switch is created and initialized once, then reused on every later call.
            view.initialize()
        }
        return view
    }

    fun setTarget(tx: Float, ty: Float) {
        // The fields start as NaN, which never equals itself, so the first call always moves the
        // view.
        if (targetX == tx && targetY == ty) return

        this.targetX = tx
        this.targetY = ty

        this.moveView()
    }

    private fun moveView() {
        val view = this.target ?: return
        var newX = this.targetX
        var newY = this.targetY + this.offsetY

        if (this.x == newX && this.y == newY) {
            return
        }

        this.x = newX
        this.y = newY
        // While dragging, or while the view is fully transparent, the view snaps to follow the
        // finger instead of animating.
        val animate = !this.gestureController.isDragging() && view.alpha != 0f
        if (animate) {
            var tween = this.tween
            if (tween == null) {
                // One tween is created lazily and reused, with its end listener attached once.
                tween = Tweens.tweenY(view)
                tween.setDuration(400)
                this.tween = tween
                tween.addListener(this.tweenListener)
            }

            // Only y is animated; x is applied immediately.
            view.x = this.x
            tween.setTarget(newY)
            // A running tween is cancelled and restarted so it heads for the new target.
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()

            val ticker = this.screen.requireStage().getRenderer().ticker
            checkNotNull(ticker.onTick).add(this.updateListener)
        } else {
            view.x = this.x
            view.y = this.y
        }
    }

    private fun requestWeatherUpdate() {
        val mainThread = Threads.getMainThread()

        mainThread.post {
            // Runs on the main thread and skips the reload while weather is already loading.
            if (this.screen.view.getModel().isWeatherLoading()) return@post

            val props = HashMap<String, String>()
            props.put("name", "pull_update_weather")

            this.screen.view.getModel().reloadWeather()
        }
    }
}
