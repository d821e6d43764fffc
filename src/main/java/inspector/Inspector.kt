/*
 * Stacks a title, either the temperature text or the date panel, a page counter and a crumb bar
 * from top to bottom, each centred in the control's width. Both model changes and pager changes
 * lead to refresh(), which rewrites texts, visibility and colours and then invalidates the layout.
 * The model listener is registered only while the control is on stage, and it posts refresh
 * through threadController. A press and release on the control measure horizontal travel, and a
 * long enough swipe steps the pager.
 */
package inspector

import app.pulse.TimeLabel
import crumb.CrumbBar
import format.WeatherUtil
import i18n.Localization
import math.Vector2
import moment.MomentModel
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.UiManager
import text.FontStyle
import text.TextField
import kotlin.math.abs
import kotlin.math.max

/**
 * Paged weather details for the model's moment: the temperature page and the date/time page.
 * A horizontal swipe changes the page (pager.onChange, then onPageChange).
 */
open class Inspector(private val momentModel: MomentModel) : Control() {
    class Pager(val pageCount: Int) {
        var page = 0
            private set
        val onChange = EventDispatcher<Pager>()

        fun setPage(value: Int) {
            // The value is clamped, so with 2 pages setPage(2) becomes 1; if that is the current
            // page, no event is dispatched.
            val p = value.coerceIn(0, pageCount - 1)
            if (p == page) return
            page = p
            onChange.dispatch(this)
        }
    }

    val pager = Pager(2)
    val onPageChange = EventDispatcher<Inspector>()
    val datePanel: TimeLabel? = TimeLabel(momentModel.moment)
    var background: DisplayObject? = null
        set(value) {
            field = value
            setSkin(value)
        }
    var isTransparent = false
    var tabletMode = false
    private val title = TextField()
    protected val valueText = TextField()
    private val secondary = TextField()
    private val crumbs = CrumbBar()
    /**
     * -1 means no fixed colour, so updateStyle falls back to the UI manager's "color".
     */
    protected var fixedTextColor = -1
    /**
     * NaN means no press is being tracked, so a release without a press does nothing.
     */
    private var swipeStartX = Float.NaN
    private val modelListener = EventListener<Any?> { threadController.post { refresh() } }

    init {
        listOf(title, valueText, secondary, checkNotNull(datePanel), crumbs).forEach { addChild(it) }
        isInteractive = true
        pager.onChange.add { _: Pager -> refresh() }
    }

    fun hasPager() = true

    fun setTitleFontStyle(f: FontStyle) {
        title.setFontStyle(f)
        invalidate()
    }

    fun setTextFontStyle(f: FontStyle) {
        valueText.setFontStyle(f)
        invalidate()
    }

    fun setSecondaryFontStyle(f: FontStyle) {
        secondary.setFontStyle(f)
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(modelListener)
        refresh()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(modelListener)
        super.doStageRemoved()
    }

    private fun refresh() {
        if (isDisposed) return
        val page = pager.page
        title.setText(Localization.translate(if (page == 0) "Temperature" else "Date"))
        valueText.setText(if (page == 0) WeatherUtil.formatTemperature(momentModel.weather, false, false) else "")
        valueText.isVisible = page == 0
        datePanel?.isVisible = page == 1
        secondary.setText("${page + 1}/${pager.pageCount}")
        crumbs.setPages(pager.pageCount, page)
        updateStyle()
        invalidate()
    }

    override fun updateStyle() {
        // A fixed colour wins over the UI manager's colour, and if both give -1 the text colours
        // are left as they are.
        val c = if (fixedTextColor != -1) fixedTextColor else stage?.uiManager?.getColor("color") ?: -1
        if (c != -1) listOf(title, valueText, secondary).forEach { it.color = c }
    }

    override fun doLayout() {
        val date = checkNotNull(datePanel)
        date.validate()
        crumbs.validate()
        // Only the current page's middle part counts toward the size, so page 0 measures valueText
        // and page 1 measures the date panel.
        val parts = listOf(title, if (pager.page == 0) valueText else date, secondary, crumbs)
        val w = max(minWidth, (parts.maxOf { it.width }) + paddingLeft + paddingRight)
        var y = paddingTop
        for (p in parts) {
            // The x is rounded down to whole units: w 100 and part width 37 give 31.
            p.x = ((w - p.width) / 2).toInt().toFloat()
            p.y = y
            y += p.height
        }
        // An explicit width overrides the computed one, and the height is the stack's bottom plus
        // padding, at least minHeight.
        setSizeInternal(if (explicitWidth.isNaN()) w else explicitWidth, max(minHeight, y + paddingBottom), true)
    }

    override fun handleMotion(e: RsMotionEvent) {
        val x = globalToLocal(Vector2(e.getX(), e.getY()), Vector2()).x
        when (e.getAction()) {
            0 -> swipeStartX = x
            1 -> if (!swipeStartX.isNaN()) {
                val dx = x - swipeStartX
                swipeStartX = Float.NaN
                // The threshold scales with the UI: at scale 2, a swipe must travel more than 80
                // units, and a leftward swipe (dx < 0) goes to the next page.
                if (abs(dx) > 40 * (UiManager.getInstance()?.scale ?: 1f)) {
                    val before = pager.page
                    pager.setPage(if (dx < 0) before + 1 else before - 1)
                    // At either end the clamp keeps the page, so onPageChange fires only for a
                    // real move.
                    if (pager.page != before) onPageChange.dispatch(this)
                }
            }
        }
        super.handleMotion(e)
    }
}
