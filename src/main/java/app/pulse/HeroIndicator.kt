/*
 * Shows a floating text sprite that grows and fades over a fixed duration, then removes itself.
 * The constructor builds a hidden TextField and adds it to the given container. Callers set color,
 * alpha, scales, duration, position and pivot mode, then call start(), which applies them and runs
 * a 16 ms timer. Each tick recomputes progress, fade and scale from wall-clock time. fadeOutEvent
 * fires once when fading begins, and disposeEvent fires from finish() once progress passes 1.
 */
package app.pulse

import time.TimeUtil
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.ui.Theme
import text.FontStyle
import text.TextField
import text.TextFieldFactory
import time.Timer
import kotlin.math.max
import kotlin.math.min

class HeroIndicator(theme: Theme, private val container: Container) {
    val sprite: TextField
    private var currentTime: Long = 0
    private var startTime: Long = 0
    private var progress = 0f
    private var pivotMode = 0
    private var heroWidth = 0f
    private var heroHeight = 0f
    /**
     * Create a fade out event only once.
     */
    private var fadingOut = false
    val disposeEvent = EventDispatcher<Any?>()
    val fadeOutEvent = EventDispatcher<Any?>()
    private var color = 0xffffff
    private var alpha = 1f
    var posX = 200f
        private set
    var posY = 200f
        private set
    private val timer: Timer

    private var duration: Long = 1000

    private var startScale = 1f

    private var endScale = 2f

    /**
     * Turns elapsed time into progress from 0 to 1. Alpha ramps up over the first 20%, holds until
     * 40%, then ramps down to 0 at 100%. For example, progress 0.1 gives a fade of 0.5, and
     * progress 0.7 gives -(0.3)/0.6+1 = 0.5.
     */
    private inner class TickListener: EventListener<Timer> {
        override fun onEvent(value: Timer) {
            sprite.visible = true
            currentTime = TimeUtil.now()
            progress = (currentTime - startTime).toFloat() / duration

            if (progress > 1) {
                progress = 1f
                // finish() detaches the listener and the sprite, but the rest of this tick still
                // runs with progress clamped to 1. The last frame written therefore has fade 0 and
                // the end scale.
                finish()
            }
            val appearRange = .2f
            val disappearRange = .2f
            var fadeAlpha: Float
            if (progress < appearRange) {
                fadeAlpha = -(appearRange - progress) / appearRange + 1
            } else if (progress > appearRange + disappearRange) {
                // The flag makes fadeOutEvent dispatch only once per start(); start() clears it
                // again.
                if (!fadingOut) {
                    fadingOut = true
                    fadeOutEvent.dispatch(null)
                }
                fadeAlpha = -(progress - (appearRange + disappearRange)) / (1 - (appearRange + disappearRange)) + 1
            } else {
                fadeAlpha = 1f
            }
            fadeAlpha = max(0f, min(1f, fadeAlpha))

            // Scale goes linearly from startScale to endScale and is then multiplied by .35. With
            // the defaults 1 and 2, progress 0.5 gives 1.5*.35 = 0.525.
            val scale = startScale + progress * (endScale - startScale)
            sprite.x = posX
            sprite.y = posY
            sprite.scaleX = scale * .35f
            sprite.scaleY = scale * .35f

            // The caller's alpha is multiplied by the fade envelope, so setAlpha caps the peak
            // opacity.
            sprite.alpha = this@HeroIndicator.alpha * fadeAlpha
        }
    }

    private val tickListener = TickListener()

    private fun finish() {
        timer.onTick.remove(tickListener)
        timer.stop()
        // removeChild is skipped when the sprite is already disposed.
        if (!sprite.isDisposed) {
            container.removeChild(sprite)
        }
        disposeEvent.dispatch(null)
    }

    init {
        val fontStyle: FontStyle = theme.getFontStyle()
        sprite = TextFieldFactory.create(fontStyle)
        sprite.setInteractive(false)
        sprite.name = "hero"
        sprite.alignment = 1
        sprite.visible = false
        sprite.setPadding(4)
        sprite.setText("This is a test")
        container.addChild(sprite)
        timer = Timer(16)
    }

    fun getAlpha(): Float {
        return alpha
    }

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setColor(value: Int) {
        color = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setDuration(value: Long) {
        duration = value
    }

    fun setPosX(value: Float) {
        posX = value
    }
    fun setPosY(value: Float) {
        posY = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setPivotMode(value: Int) {
        pivotMode = value
    }

    fun start() {
        fadingOut = false
        heroWidth = sprite.width
        heroHeight = sprite.height
        sprite.setMultColor(color)
        sprite.alpha = alpha
        sprite.setPivotX(sprite.width / 2)
        // Pivot X is always the horizontal center. pivotMode picks the vertical anchor: 0 is the
        // center, 1 the top, 2 the bottom. Any other value leaves pivot Y unchanged.
        when (pivotMode) {
            0 -> {
                sprite.setPivotY(sprite.height / 2)
            }
            1 -> {
                sprite.setPivotY(0f)
            }
            2 -> {
                sprite.setPivotY(sprite.height)
            }
        }
        timer.onTick.add(tickListener)
        // Progress counts from startTime, so each call to start() restarts the timing from zero.
        currentTime = TimeUtil.now()
        startTime = TimeUtil.now()
        timer.start()
    }
}
