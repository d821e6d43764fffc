/*
 * Draws a clock from a Moment as separate text fields: the left part, a colon, the minutes, an
 * AM/PM marker and an optional date line. Adding the label to a stage subscribes it to style,
 * timer, moment, minute and optional day events. Removing it unsubscribes from the same set. The
 * text fields are built only on the first add. updateTexts fills every field from
 * moment.localTime, while tickColon and updateColonBlink blink the colon on odd seconds and spin
 * it through second 59. layoutChildren centres the colon and places the other fields around it,
 * and applyTextColors tints them from the stage style.
 */
package app.pulse

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import platform.AppConfig
import time.TimeUtil
import rs.lib.mp.ui.Label
import locale.DateNames
import i18n.Localization
import rs.core.event.EventListener
import text.TextField
import text.TextFieldFactory
import settings.Settings
import time.Moment
import time.Strings
import time.Timer
import time.TimeService

class TimeLabel(private val moment: Moment) : Label() {
    /**
     * Only the value 0 is checked, in layoutChildren, where it reserves room for the AM/PM field
     * on the right of the row.
     */
    private var mode = 0
    private lateinit var leftTxt: TextField
    private lateinit var rightTxt: TextField
    private lateinit var colonTxt: TextField
    private lateinit var ampmTxt: TextField
    private lateinit var dateTxt: TextField
    /**
     * Set on the first stage add so the text fields are created once; later adds only reapply
     * fonts to the existing fields.
     */
    private var initialized = false
    /**
     * Taken from TimeUtil.now() when the colon spin starts at second 59; rotationListener measures
     * elapsed time from it.
     */
    private var lastTickTime = 0L
    init { name = "TimeLabel" }

    private var showAmPm = true
    private var dateEnabled = false
    private var altStyle = false
    /**
     * Fires secondListener, which refreshes texts and re-runs tickColon; tickColon stops and
     * restarts this timer each time, so its phase is re-derived from the moment on every tick.
     */
    private val secondTimer = Timer(1000)
    /**
     * Drives rotationListener only while the colon spins; updateColonBlink stops it on every call.
     */
    private var frameTimer = Timer(16)

    /**
     * When false, tickColon treats the label as not pulsing: colon shown steadily and the second
     * timer left stopped.
     */
    private var active = true

    override fun doInit() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val style = requireStage().style
        style.onChange += styleListener
        frameTimer.onTick.add(rotationListener)
        secondTimer.onTick.add(secondListener)
        moment.onChange.addListener(momentListener)
        TimeService.instance.events().add(minuteRunnable)
        if (AppConfig.dayEventsEnabled) {
            TimeUtil.dayEvent.add(dateRunnable)
        }
        if (!initialized) {
            initialized = true
            val fonts = style.fonts
            var primaryFont = fonts.primary()
            if (Settings.instance.useAltFont()) {
                primaryFont = fonts.alternate()
            }
            var secondaryFont = fonts.secondary()
            // With the date line on, the time digits and the AM/PM marker both use the highlight
            // font, overriding the alternate-font setting.
            if (dateEnabled) {
                secondaryFont = fonts.highlight()
                primaryFont = secondaryFont
            }
            leftTxt = TextFieldFactory.create(primaryFont)
            this.addChild(leftTxt)
            colonTxt = TextFieldFactory.create(primaryFont)
            addChild(colonTxt)
            colonTxt.setText(":")
            rightTxt = TextFieldFactory.create(primaryFont)
            addChild(rightTxt)
            ampmTxt = TextFieldFactory.create(secondaryFont)
            addChild(ampmTxt)
            // The date field always uses the date font; applyTextFonts never changes it.
            dateTxt = TextFieldFactory.create(fonts.date())
            addChild(dateTxt)
        } else {
            applyTextFonts()
        }
        // Syncs the colon with the current second and fills the texts at once instead of waiting
        // for the first timer tick.
        tickColon()
        updateTexts()
    }

    override fun doStageRemoved() {
        val style = requireStage().style
        style.onChange -= styleListener
        // Stopping the second timer keeps further ticks from reaching a label that is off stage.
        secondTimer.stop()
        frameTimer.onTick.remove(rotationListener)
        secondTimer.onTick.remove(secondListener)
        moment.onChange.removeListener(momentListener)
        TimeService.instance.events().remove(minuteRunnable)
        if (AppConfig.dayEventsEnabled) {
            TimeUtil.dayEvent.remove(dateRunnable)
        }
        super.doStageRemoved()
    }

    fun setActive(value: Boolean) {
        if (this.active == value) return
        this.active = value
        // Re-evaluates the colon at once: turning inactive stops the second timer and leaves the
        // colon visible and unrotated.
        tickColon()
    }

    fun setDateEnabled(value: Boolean) {
        if (this.dateEnabled == value) return
        this.dateEnabled = value
        // Off stage only the flag is stored; the next doStageAdded picks it up, either in the
        // first-add font choice or through applyTextFonts.
        if (stage == null) return
        applyTextFonts()
        updateTexts()
    }

    fun setAltStyle(value: Boolean) {
            if (this.altStyle == value) return
            this.altStyle = value
            // Off stage only the flag changes; on stage, fonts and texts are reapplied as for a
            // date change.
            if (stage == null) return
            applyTextFonts()
            updateTexts()
        }


        /**
         * Needs the text fields from the first doStageAdded. Ends by recolouring and invalidating
         * size and bounds so layoutChildren places the new widths.
         */
        fun updateTexts() {
        val timeFormatter = TimeService.formatter()
        val time = moment.localTime
        leftTxt.setText(timeFormatter.formatTime(time))
        // Minute within the hour: time 5,430,000 ms gives 90 whole minutes, and 90 % 60 = 30,
        // padded by Strings.padTwoDigits.
        val minutes = (floor((time / 60000L).toDouble())).toInt() % 60
        rightTxt.setText(Strings.padTwoDigits(minutes))
        var ampmEnabled = false
        if (showAmPm) {
            val ampmText = timeFormatter.formatAmPm(time)
            // An empty formatter result means no marker, so the field is hidden even while
            // showAmPm is on.
            ampmEnabled = "" != ampmText
            if (ampmEnabled) {
                ampmTxt.setText(ampmText.lowercase(Locale.ROOT))
            }
        }
        ampmTxt.setVisible(ampmEnabled)
        if (dateEnabled) {
            val languageTag = Localization.localeTag(Localization.currentLocale())
            val dayOfMonth = TimeUtil.getDayOfMonth(time).toString()
            val weekday = TimeUtil.getDayOfWeek(time)
            val weekName = DateNames.weekdayNames()[weekday]
            // getMonth is used as a zero-based index: the +1 here is undone by the -1 on the next
            // line, so month 0 picks monthNames()[0].
            val monthOfYear = TimeUtil.getMonth(time) + 1
            val monthName = DateNames.monthNames()[monthOfYear - 1]
            val text = Strings.formatDate(monthName, weekName, dayOfMonth, languageTag)
            dateTxt.setText(text)
        }
        dateTxt.setVisible(dateEnabled)
        applyTextColors()
        invalidateSize()
        updateBounds()
    }

    // Odd seconds hide the colon; at second 59 it spins instead
    private fun updateColonBlink(second: Int, noPulse: Boolean) {
        val noVisibilityControl = (second % 2) == 0 || noPulse
        // Every call first resets to a visible, unrotated, non-spinning colon, so a spin begun at
        // second 59 ends at the next tick.
        colonTxt.setVisible(true)
        colonTxt.setRotation(0f)
        frameTimer.stop()
        if (noVisibilityControl) return
        if (second == 59) {
            lastTickTime = TimeUtil.now()
            frameTimer.start()
        } else {
            colonTxt.setVisible(false)
        }
    }

    private val rotationListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            // Rotation is elapsed seconds times 2π, e.g. 0.25 s after the start gives about 1.571;
            // it keeps growing until updateColonBlink resets it.
            val thetaSec = (TimeUtil.now() - lastTickTime) / 1000f
            val rotation = (thetaSec * 2 * Math.PI).toFloat()
            colonTxt.setRotation(rotation)
        }
    }

    override fun layoutChildren() {
        // Skips layout off stage, where the text fields may not exist yet.
        if (stage == null) return
        var h = 0
        h += leftTxt.getHeight().toInt()
        if (dateEnabled) {
            h += dateTxt.getHeight().toInt()
        }
        // An explicit height wins; otherwise fullH equals h, the time row plus the date row, and
        // centerY becomes 0 or 0.5 because h/2 is integer division (h 41 gives 20.5 - 20).
        val fullH = if (!explicitHeight.isNaN()) explicitHeight.toInt() else h
        val w = availableWidth

        val ampmW = if (ampmTxt.isVisible() && mode == 0) ampmTxt.getWidth() else 0f
        // Spacing scales with the colon's height in units of 1/51: a colon 102 high gives lineW 2,
        // an AM/PM gap of 12 and a colon gap of its width plus 10.
        val lineW = colonTxt.getHeight() / 51f
        val ampmGap = 6f * lineW
        val colonGap = colonTxt.getWidth() + 5 * lineW
        var colonRightSpace = 0f * lineW
        // The pivot sits at the colon's horizontal centre and 4 lineW below its vertical middle,
        // the point it turns around during the spin.
        colonTxt.setPivotX(floor((colonTxt.getWidth() / 2f).toDouble()).toFloat())
        val pivotY = colonTxt.getHeight() / 2f
        colonTxt.setPivotY(floor((pivotY + lineW * 4).toDouble()).toFloat())
        // With mode 0 the AM/PM width and gap are cut from the row, so the colon centres on the
        // rest: w 300, ampmW 40 and gap 12 give centerX 124.
        val midX = if (mode == 0) w - ampmW - ampmGap else w
        val centerX = midX / 2
        val centerY = fullH / 2f - h / 2
        val textCenterY = centerY + leftTxt.getHeight() / 2
        colonTxt.setX(floor(centerX.toDouble()).toFloat())
        colonTxt.setY(floor(textCenterY.toDouble()).toFloat())
        // Left and right texts sit half a colon gap either side of centerX, with colonRightSpace
        // adding nothing.
        leftTxt.setX(floor((centerX - leftTxt.getWidth() - colonGap / 2 - colonRightSpace).toDouble()).toFloat())
        leftTxt.setY(floor(textCenterY.toDouble()).toFloat())
        leftTxt.setPivotY(floor(pivotY.toDouble()).toFloat())
        rightTxt.setX(floor((centerX + colonGap / 2 + colonRightSpace).toDouble()).toFloat())
        rightTxt.setY(floor(textCenterY.toDouble()).toFloat())
        rightTxt.setPivotY(floor(pivotY.toDouble()).toFloat())
        ampmTxt.setX(floor((rightTxt.getX() + rightTxt.getWidth() + ampmGap).toDouble()).toFloat())
        // The marker is raised so its bottom sits 4.5 lineW above the minutes' vertical centre,
        // rounded up.
        ampmTxt.setY(ceil((rightTxt.getY() + rightTxt.getHeight() / 2f - 4.5f * lineW - ampmTxt.getHeight()).toDouble()).toFloat())
        if (dateEnabled) {
            // The date line is bottom-aligned to the lower edge of the content and centred on the
            // label's width.
            val dateY = fullH / 2 + h / 2
            dateTxt.setX(width / 2 - dateTxt.getWidth() / 2)
            dateTxt.setY(dateY - dateTxt.getHeight())
        }
        if (explicitHeight.isNaN()) {
            layoutItems(availableWidth, h, false)
        }
        applyTextColors()
    }

    private fun applyTextFonts() {
        // Repeats the first-add font choice for fields that already exist; the date field keeps
        // its font.
        val fonts = requireStage().style.fonts
        var primaryFont = fonts.primary()
        if (Settings.instance.useAltFont()) {
            primaryFont = fonts.alternate()
        }
        var secondaryFont = fonts.secondary()
        if (dateEnabled) {
            secondaryFont = fonts.highlight()
            primaryFont = secondaryFont
        }
        leftTxt.setFontStyle(primaryFont)
        colonTxt.setFontStyle(primaryFont)
        rightTxt.setFontStyle(primaryFont)
        ampmTxt.setFontStyle(secondaryFont)
    }

    private fun applyTextColors() {
        val style = requireStage().style
        var color = style.getColor("color")
        // -1 means the style gives no colour and the fields keep their tint; the date field is
        // tinted only while shown.
        if (color != -1) {
            leftTxt.setMultColor(color)
            colonTxt.setMultColor(color)
            rightTxt.setMultColor(color)
            ampmTxt.setMultColor(color)
            if (dateTxt.isVisible()) {
                dateTxt.setMultColor(color)
            }
        }
        var alpha = style.getFloat("alpha")
        if (alpha.isNaN()) return
        // A disabled world halves the style alpha, e.g. 0.8 becomes 0.4; a NaN alpha above leaves
        // every alpha unchanged.
        if (!isWorldEnabled()) alpha *= 0.5f
        leftTxt.setAlpha(alpha)
        colonTxt.setAlpha(alpha)
        rightTxt.setAlpha(alpha)
        ampmTxt.setAlpha(alpha)
        if (dateTxt.isVisible()) {
            dateTxt.setAlpha(alpha)
        }
    }

    /**
     * Posted through threadController, so the minute refresh runs via the label's controller
     * rather than directly in the TimeService caller.
     */
    private val minuteRunnable: () -> Unit = {
        this.threadController.post { updateTexts() }
    }

    private fun tickColon() {
        secondTimer.stop()
        // Second within the minute: localTime 125,500 gives 5,500, then 5, an odd second that
        // hides the colon.
        val second = (floor((moment.localTime % 60000 / 1000).toDouble())).toInt()
        // A moment that is not live, a test config or an inactive label freezes the colon and
        // leaves the second timer stopped.
        val noPulse = !moment.isLive || AppConfig.isTest || !active
        updateColonBlink(second, noPulse)
        if (noPulse) return
        secondTimer.start()
    }

    private val secondListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            updateTexts()
            tickColon()
        }
    }

    /**
     * Any change of the moment refreshes the texts and resyncs the colon at once.
     */
    private val momentListener = object : EventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateTexts()
            tickColon()
        }
    }

    private val dateRunnable: () -> Unit = {
        this.threadController.post { updateTexts() }
    }

    /**
     * Style changes only recolour; fonts and layout are not redone here.
     */
    private val styleListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyTextColors()
        }
    }

}
