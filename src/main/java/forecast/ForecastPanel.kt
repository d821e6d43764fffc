package forecast

import locale.DateNames
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.Control
import time.Moment
import time.TimeUtil
import timebar.TimeBar
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt
import weather.ForecastModel

/**
 * A day tile per forecast day, from today. Tapping a tile moves the panel's moment to that day
 * (today means live); days past the limited-days count are locked. The environment argument of
 * the controllers is not needed.
 */
class ForecastPanel(@Suppress("UNUSED_PARAMETER") env: Any?) : Control() {
    private val moment = Moment()
    private val tiles = List(DAY_COUNT) { DayTile(it == 0, it == DAY_COUNT - 1) }
    private val separators = List(DAY_COUNT - 1) { Quad() }
    /**
     * -1 means no limit, the same as in setLimitedDaysCount.
     */
    private var limitedDays = -1
    private var timeBar: TimeBar? = null
    private var portrait = false
    private var forecast: ForecastModel? = null
    private val forecastListener = EventListener<Event> { updateTexts() }
    var padding = 0
        set(value) {
            field = value
            setPaddingHorizontal(value.toFloat())
        }

    init {
        separators.forEach { addChild(it) }
        tiles.forEachIndexed { i, tile ->
            addChild(tile)
            // Action 1 is Android's ACTION_UP, passed through from the touch listener, so a
            // release outside the tile picks nothing.
            tile.onMotion.add(EventListener<RsMotionEvent> { e -> if (e.getAction() == 1 && tile.hitTest(e.getX(), e.getY())) selectDay(i) })
        }
        moment.onChange.add { _: Moment -> updateSelection() }
        updateTexts()
        updateSelection()
    }

    fun getMoment() = moment

    /** -1: no limit. */
    fun setLimitedDaysCount(value: Int) {
        limitedDays = value
        // Locks the tiles from index value on; e.g. 3 leaves today and the next two days open.
        tiles.forEachIndexed { i, tile -> tile.setLocked(value != -1 && i >= value) }
    }

    fun setSeparatorColor(value: Int) = separators.forEach { it.color = value }

    fun setSeparatorAlpha(value: Float) = separators.forEach { it.alpha = value }

    fun showLive(value: Boolean) {
        // False leaves the selected day as it is.
        if (value) selectDay(0)
    }

    /** In portrait the tiles share the panel's width; otherwise each keeps the width of the widest, while they fit. */
    fun setPortrait(value: Boolean) {
        if (portrait == value) return
        portrait = value
        invalidate()
    }

    /** The tiles show the day's highest over its lowest temperature from this forecast, "--" for a day without one. */
    fun setForecast(value: ForecastModel) {
        forecast?.onChange?.remove(forecastListener)
        forecast = value
        value.onChange.add(forecastListener)
        updateTexts()
    }

    /** The time bar follows the day picked here. */
    fun linkTimeBar(bar: TimeBar) {
        timeBar = bar
    }

    fun selectDay(index: Int) {
        if (tiles[index].isLocked()) return
        // Today becomes a fresh live Moment; any other day is noon of that UTC day, e.g. index 2
        // is today's UTC midnight plus 2 days plus 12 h.
        val day = if (index == 0) Moment() else Moment(dayStart() + index * DAY_MS + 12 * 3600000L, moment.timeZone, false)
        moment.assign(day)
        timeBar?.getMoment()?.assign(day)
    }

    /**
     * Midnight UTC today: the current time rounded down to whole days since the epoch.
     */
    private fun dayStart() = TimeUtil.now() / DAY_MS * DAY_MS

    private fun updateSelection() {
        // Whole days after today's UTC midnight, so noon of day 2 gives 2; an index outside 0 to 6
        // selects no tile.
        val index = if (moment.isLive) 0 else ((moment.time - dayStart()) / DAY_MS).toInt()
        tiles.forEachIndexed { i, tile -> tile.setSelected(i == index) }
    }

    private fun updateTexts() {
        val names = DateNames.weekdayShortNames()
        // A UTC calendar, so each weekday matches the UTC day boundaries that dayStart uses.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        tiles.forEachIndexed { i, tile ->
            c.timeInMillis = dayStart() + i * DAY_MS
            val range = forecast?.findTemperatureRange(c.timeInMillis, c.timeInMillis + DAY_MS)
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is used directly as the
            // index into names.
            tile.setTexts(names[c.get(Calendar.DAY_OF_WEEK)], range?.let { "${it.endInclusive.roundToInt()}°\n${it.start.roundToInt()}°" } ?: "--")
        }
    }

    override fun doDispose() {
        // Unhooks the listener so the model stops updating a disposed panel.
        forecast?.onChange?.remove(forecastListener)
        super.doDispose()
    }

    override fun doLayout() {
        // Tiles are validated first so their natural sizes are known before the widest is taken.
        tiles.forEach { it.validate() }
        // Room per tile, e.g. width 720 with padding 10 per side gives 100; it is NaN without an
        // explicit width.
        val room = (explicitWidth - paddingLeft - paddingRight) / DAY_COUNT
        val widest = tiles.maxOf { it.width }
        // tiles wider than their share of a given width share it too, so the last days stay on the panel
        val tileW = if (!explicitWidth.isNaN() && (portrait || widest > room)) room else widest
        val tileH = tiles.maxOf { it.height }
        var x = paddingLeft
        tiles.forEachIndexed { i, tile ->
            tile.setSize(tileW, tileH)
            tile.validate()
            tile.x = x
            tile.y = paddingTop
            x += tileW
            // A 1 px separator at the tile's right edge, over the middle 60% of its height.
            if (i < separators.size) separators[i].setBounds(x, paddingTop + tileH * 0.2f, 1f, tileH * 0.6f)
        }
        // Without an explicit width, the panel takes the tiles' total width.
        setSizeInternal(if (explicitWidth.isNaN()) x + paddingRight else explicitWidth, tileH + paddingTop + paddingBottom, true)
    }

    companion object {
        const val DAY_COUNT = 7
        private const val DAY_MS = 86400000L
    }
}
