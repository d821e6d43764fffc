/*
 * Shows the current temperature as a text label, with a small expand triangle beside it, sized and
 * colored from the stage's UI style. While on stage it recolors on style changes and relays out on
 * weather-related model changes, settings changes and stage resizes. It unsubscribes from all four
 * when removed from the stage. updateLayout sets the size, font and text, then invalidates so that
 * doLayout centers the label and places the triangle. setExpanded toggles the triangle and
 * notifies listeners through expandChangedEvent.
 */
package app.pulse

import device.DeviceInfo
import format.WeatherUtil
import moment.MomentModel
import moment.MomentModelDelta
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.Control
import settings.Settings
import text.FontStyle
import text.TextField
import text.TextFieldFactory
import time.Timer
import kotlin.math.abs

class TemperatureIndicator(momentModel: MomentModel): Control(null) {
    private val momentModel: MomentModel = momentModel
    var expandChangedEvent = EventDispatcher<Any?>()

    private var expanded = false
    private var detailed = false
    private var altView: Container? = null
    lateinit var label: TextField
        private set
    private var useAltView = false
    private val blinkPeriod = 1500
    private var active = false
    private lateinit var expandMark: DisplayObject
    private var blinkTimer: Timer? = null

    /**
     * A phone in portrait uses the theme's small font, and every other case uses the regular font.
     * The getter reads the stage, so it is only valid while on stage.
     */
    private val textStyle: FontStyle
        get() {
            val rs = requireStage().getUiStyle()
            return if (DeviceInfo.isPhone() && !requireStage().isLandscape()) {
                rs.getTheme().getSmallFontStyle()
            } else {
                rs.getTheme().getFontStyle()
            }
        }
    private inner class MomentListener: EventListener<Event> {
        override fun onEvent(value: Event) {
            // Every change event is assumed to be a DeltaEvent carrying a MomentModelDelta; any
            // other type fails the cast. Only full or weather changes trigger a relayout.
            val change = (value as rs.core.event.DeltaEvent).delta as MomentModelDelta
            if (change.all || change.weather) {
                updateLayout()
            }
        }
    }
    private inner class LayoutListener: EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }
    private inner class ColorListener: EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColor()
        }
    }
    private inner class ThreadListener: EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The relayout is posted through threadController rather than run inside the Settings
            // dispatch.
            threadController.post { updateLayout() }
        }
    }
    private inner class BlinkListener: EventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (!active) {
                // don't animate alpha blinking if not active
                return
            }
            if (!isInitialized()) {
                // don't animate alpha blinking before the control is initialized
                return
            }
            val t: Timer = blinkTimer ?: throw IllegalStateException("Required value was null.")
            // The blink phase comes from elapsed time modulo 1500 ms. Alpha = 2|phase - 0.5| is 1
            // at 0 ms, 0 at 750 ms and 1 again at 1500 ms, and it is halved when the world is
            // disabled.
            val dt = (t.getElapsed() % blinkPeriod).toFloat() / blinkPeriod
            var alpha = 1 * 2f * abs(dt - .5f)
            if (!isWorldEnabled) {
                alpha *= .5f
            }
            expandMark.alpha = alpha
        }
    }
    private val momentListener = MomentListener()
    private val threadListener = ThreadListener()
    private val layoutListener = LayoutListener()
    private val colorListener = ColorListener()
    private val blinkListener = BlinkListener()

    /** A detailed indicator shows the sign and the unit (e.g. "+12°C"). */
    fun setDetailed(value: Boolean) {
        if (detailed == value) return
        detailed = value
        // updateLayout needs the stage, so a change made off stage is picked up by the
        // updateLayout call in doStageAdded.
        if (isOnStage()) updateLayout()
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun setExpanded(value: Boolean) {
        if (expanded == value) {
            return
        }
        expanded = value
        // expandMark is lateinit and is only created in doInit, so it is touched only after
        // initialization.
        if (isInitialized()) {
            expandMark.visible = value
        }
        invalidateSkin()
        expandChangedEvent.dispatch(null)
    }

    /**
     * Returns altView only when useAltView is set; otherwise it returns the default skin.
     */
    override fun pickSkin(): DisplayObject? {
        val default = getDefaultSkin()
        return if (useAltView) altView else default
    }

    override fun doDispose() {
        super.doDispose()
        // Stops the blink timer and drops the reference, so a later BlinkListener call would throw
        // on the null check.
        blinkTimer?.stop()
        blinkTimer = null
    }

    /**
     * Creates label and expandMark, which updateLayout, doLayout and updateColor all read. None of
     * those may run before this.
     */
    override fun doInit() {
        val label = TextFieldFactory.create(textStyle)
        addChild(label)
        this.label = label
        val field =  requireStage().getUiAtlas().createSprite("left-expand-triangle")
        expandMark = field

        field.setColor(0xffffff)
        field.visible = false
        if (DeviceInfo.isLargeScreen()) {
            field.scale = 1.5f
        }
        addChild(expandMark)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().getUiStyle().getOnChange().add(colorListener)
        momentModel.onChange.add(momentListener)
        Settings.onChange.add(threadListener)
        requireStage().getOnResize().add(layoutListener)
        updateLayout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().getUiStyle().getOnChange().remove(colorListener)
        momentModel.onChange.remove(momentListener)
        Settings.onChange.remove(threadListener)
        requireStage().getOnResize().remove(layoutListener)
    }

    private fun updateLayout() {
        val s = requireStage().getUiStyle().getScale()
        val w = 140 * s
        val h = 45 * s
        // Phones scale by 1 in landscape and .8 in portrait, and other devices by 1.4. For
        // example, UI scale 2 on a non-phone gives 392 by 126, and the minimum size adds 40*2 = 80
        // to each, giving 472 by 206.
        val scale = if (DeviceInfo.isPhone()) {
            if (requireStage().isLandscape()) 1f else .8f
        } else {
            1.4f
        }
        setSize(w * scale, h * scale)
        val f = 40 * s
        minHeight = h * scale + f
        minWidth = w * scale + f
        label.setFontStyle(textStyle)
        // detailed is passed as both formatting flags, so the sign and the unit are switched
        // together.
        val text = WeatherUtil.formatTemperature(momentModel.weather, detailed, detailed)
        label.setText(text)
        updateColor()
        expandMark.setVisible(expanded)
        invalidate()
    }

    override fun doLayout() {
        if (isSkinInvalid()) {
            validateSkin()
        }
        // Flooring keeps the centered label on whole pixels.
        label.x = Math.floor((this.width / 2 - label.getWidth() / 2).toDouble()).toFloat()
        label.y = Math.floor((this.height / 2 - label.getHeight() / 2).toDouble()).toFloat()
        val s = requireStage().getUiStyle().getScale()
        expandMark.setX(Math.floor((4 * s).toDouble()).toFloat())
        // The triangle sits 4*s from the left edge and is vertically centered on the actual
        // height.
        expandMark.setY(Math.floor((actualHeight / 2 - DisplayUtil.getHeight(expandMark) / 2).toDouble()).toFloat())
        DisplayUtil.setSize(getSkin(), actualWidth, actualHeight)
        updateColor()
    }

    private fun updateColor() {
        val rs = requireStage().getUiStyle()
        val color = rs.getColor("color")
        var alpha = rs.getFloat("alpha")
        if (!isWorldEnabled) {
            alpha *= .5f
        }
        this.label.multColor = color
        this.label.alpha = alpha

        expandMark.setColor(color)
        // While active, the blink owns the triangle's alpha, so here only its color is updated.
        if (!active) {
            expandMark.alpha = alpha
        }
    }

    public override fun getTitle(): String {
        return "TemperatureIndicator"
    }

    init {
        name = "TemperatureIndicator"
    }
}
