/*
 * Lays out an hour strip and turns drags on it into a picked time. doLayout sizes the bar, stacks
 * the skins around the track and labels the stripe. It also places the handle and cursor at the
 * bar moment's offset from the start hour. A press or drag converts touch x to a time and assigns
 * it to the bar's own Moment, whose onChange invalidates the bar so doLayout runs again. The
 * model's moment only supplies the start hour and the zone.
 */
package timebar

import math.Vector2
import moment.MomentModel
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.UiManager
import text.FontStyle
import text.TextField
import time.Moment
import java.util.Locale
import kotlin.math.max

/**
 * An hourly strip of hourCount hours (at least minHours) from the model's current hour. Dragging
 * along it moves the bar's own moment (no longer live); hours past the limited days stay out of
 * reach. The environment argument of the controllers is not needed.
 */
class TimeBar(@Suppress("UNUSED_PARAMETER") env: Any?, private val momentModel: MomentModel) : Control() {
    /**
     * Kept apart from momentModel.moment, so dragging never writes the model; it starts live at
     * now.
     */
    private val moment = Moment()
    val timeStripe = TimeStripe()
    val slider = Positioner()
    val cursor = Cursor()
    private var backSkin: DisplayObject? = null
    private var topSkin: DisplayObject? = null
    private var bottomSkin: DisplayObject? = null
    private var trackHeight = 0f
    private var trackMargin = 0f
    private var hourCount = 24
    private var minHours = 0
    /**
     * -1 means drags are not capped.
     */
    private var limitedDays = -1

    init {
        addChild(timeStripe)
        addChild(slider)
        addChild(cursor)
        isInteractive = true
        moment.onChange.add { _: Moment -> invalidate() }
    }

    fun getMoment() = moment

    fun setLimitedDaysCount(value: Int) {
        limitedDays = value
        invalidate()
    }

    fun setMinHoursToFillScreen(value: Int) {
        minHours = value
        invalidate()
    }

    fun setHourCount(value: Int) {
        hourCount = value
        invalidate()
    }

    fun setBackSkin(d: DisplayObject) {
        backSkin = layer(backSkin, d, 0)
    }

    fun setTopSkin(d: DisplayObject) {
        topSkin = layer(topSkin, d, 1)
    }

    fun setBottomSkin(d: DisplayObject) {
        bottomSkin = layer(bottomSkin, d, 2)
    }

    /**
     * Replacing a skin removes the old one first; back, top and bottom go in at child indices 0, 1
     * and 2.
     */
    private fun layer(old: DisplayObject?, d: DisplayObject, index: Int): DisplayObject {
        old?.let { removeChild(it) }
        addChildAt(d, index)
        invalidate()
        return d
    }

    fun setTrackHeight(value: Float) {
        trackHeight = value
        invalidate()
    }

    fun setTrackMargin(value: Float) {
        trackMargin = value
        invalidate()
    }

    private val hours get() = max(hourCount, minHours)

    /**
     * Rounds the model's time down to a whole hour, e.g. 10:47 becomes 10:00.
     */
    private fun startTime() = momentModel.moment.time / HOUR * HOUR

    override fun doLayout() {
        val s = UiManager.getInstance()?.scale ?: 1f
        // Unset sizes default to 40 px per hour by 64 px, times the UI scale: 24 hours at scale 2
        // give 1920 by 128.
        val w = if (explicitWidth.isNaN()) hours * 40 * s else explicitWidth
        val h = if (explicitHeight.isNaN()) 64 * s else explicitHeight
        setSizeInternal(w, h, true)
        // E.g. h 128, track 40, margin 8 puts the track top at 80: the top skin fills 0..80 and
        // the bottom skin 80..128.
        val trackTop = h - trackHeight - trackMargin
        backSkin?.setSize(w, h)
        topSkin?.setSize(w, trackTop)
        bottomSkin?.let {
            it.y = trackTop
            it.setSize(w, trackHeight + trackMargin)
        }
        timeStripe.y = trackTop
        timeStripe.layout(w, startTime(), hours)
        // 6 hours past start on a 24-hour, 960 px bar gives 240; times outside the span clamp to
        // the ends.
        val x = ((moment.time - startTime()).toFloat() / (hours * HOUR) * w).coerceIn(0f, w)
        slider.x = x
        slider.y = trackTop
        slider.update()
        cursor.setTime(moment)
        cursor.x = x - cursor.width / 2
        cursor.y = max(0f, (trackTop - cursor.height) / 2)
    }

    override fun handleMotion(e: RsMotionEvent) {
        // Action 0 starts a drag only for an accepted touch, 2 moves it while pressed, and any
        // other action releases it and relayouts to swap the handle image.
        when (e.getAction()) {
            0 -> if (isTouchAccepted(e)) {
                slider.pressed = true
                drag(e)
            }
            2 -> if (slider.pressed) drag(e)
            else -> if (slider.pressed) {
                slider.pressed = false
                invalidate()
            }
        }
        super.handleMotion(e)
    }

    private fun drag(e: RsMotionEvent) {
        val p = globalToLocal(Vector2(e.getX(), e.getY()), Vector2())
        // Inverse of the layout mapping: x 480 on a 960 px, 24-hour bar gives start + 12 h; x
        // beyond the bar clamps.
        var t = startTime() + ((p.x / width).coerceIn(0f, 1f) * hours * HOUR).toLong()
        // E.g. limitedDays 1 caps the time at one ms before start + 24 h.
        if (limitedDays != -1) t = minOf(t, startTime() + limitedDays * 24 * HOUR - 1)
        // The assigned moment is not live and takes the model's zone.
        moment.assign(Moment(t, momentModel.moment.timeZone, false))
    }

    /** The hour labels along the track. */
    class TimeStripe : Container() {
        private var background: DisplayObject? = null
        private var stripeHeight = 0f
        private var font: FontStyle? = null
        private val labels = ArrayList<TextField>()

        fun setBackground(d: DisplayObject) {
            background?.let { removeChild(it) }
            background = d
            addChildAt(d, 0)
        }

        /**
         * Stores the height for background sizing and label centring instead of resizing.
         */
        override fun setHeight(h: Float) {
            stripeHeight = h
        }

        fun setFontStyle(f: FontStyle) {
            font = f
            labels.forEach { it.setFontStyle(f) }
        }

        internal fun layout(w: Float, start: Long, hours: Int) {
            background?.setSize(w, stripeHeight)
            labels.forEach { removeChild(it) }
            labels.clear()
            // A label every third hour at its share of the width: 24 hours on 960 px puts them 120
            // px apart.
            for (i in 0 until hours step 3) {
                val label = TextField()
                font?.let { label.setFontStyle(it) }
                // E.g. a start at hour 22 with i 3 gives "01".
                label.setText(String.format(Locale.ROOT, "%02d", (start / HOUR + i) % 24))
                label.x = i * w / hours
                label.y = (stripeHeight - label.height) / 2
                addChild(label)
                labels.add(label)
            }
        }
    }

    /** The drag handle: the up or down image over its shadow, glowing while pressed. */
    class Positioner : Container() {
        /**
         * Slots 0 up, 1 shadow, 2 down, 3 glow; set only stores a sprite, and update adds it as a
         * child.
         */
        private val images = arrayOfNulls<Sprite>(4)
        internal var pressed = false

        fun setUpImage(s: Sprite) = set(0, s)

        fun setShadowImage(s: Sprite) = set(1, s)

        fun setDownImage(s: Sprite) = set(2, s)

        fun setGlowImage(s: Sprite) = set(3, s)

        private fun set(i: Int, s: Sprite) {
            images[i]?.let { removeChild(it) }
            images[i] = s
        }

        fun update() {
            images.forEach { it?.let { s -> removeChild(s) } }
            // Re-added as shadow, then glow while pressed, then the down or up image, each centred
            // on x 0.
            val shown = listOf(images[1], images[3].takeIf { pressed }, images[if (pressed) 2 else 0])
            for (s in shown.filterNotNull()) {
                s.x = -s.width / 2
                addChild(s)
            }
        }
    }

    /** The time of the bar's moment, over the handle. */
    class Cursor : Container() {
        private val text = TextField()
        private var cursorHeight = 0f

        init {
            addChild(text)
        }

        fun setFontStyle(f: FontStyle) {
            text.setFontStyle(f)
        }

        override fun setHeight(h: Float) {
            cursorHeight = h
        }

        fun setCursorAlpha(value: Float) {
            alpha = value
        }

        internal fun setTime(m: Moment) {
            // E.g. local 45 000 000 ms is 750 minutes, shown as "12:30".
            val minutes = m.localTime / 60000
            text.setText(String.format(Locale.ROOT, "%02d:%02d", minutes / 60 % 24, minutes % 60))
            text.y = max(0f, (cursorHeight - text.height) / 2)
        }
    }

    companion object {
        private const val HOUR = 3600000L
    }
}
