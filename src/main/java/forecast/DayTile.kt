/*
 * A control that stacks a weekday line over a temperature line and draws them on a tab skin that
 * follows selection and focus. Selection is pushed into both skins, so moving focus between them
 * keeps the same front or back tab, and then the text colour is refreshed. Locking only changes
 * alpha; ForecastPanel.selectDay reads isLocked to refuse the pick. Layout sizes to content unless
 * an explicit size is set, then centres both lines as one block.
 */
package forecast

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.Control
import text.FontStyle
import text.TextField
import kotlin.math.max

/** One forecast day: the weekday over the temperature range, on a tab that marks the selected day. */
class DayTile(private val first: Boolean, private val last: Boolean) : Control() {
    /**
     * -1 means no focus colour, so the stage UI manager's "color" is used even while focused.
     */
    var focusedTextColor = -1
    private val title = TextField()
    private val temperature = TextField()
    private var tabSkin: DayTileSkin? = null
    private var focusedTabSkin: DayTileSkin? = null
    private var selected = false
    private var locked = false

    init {
        addChild(title)
        addChild(temperature)
        temperature.alignment = 1
        isInteractive = true
    }

    fun isFirst() = first

    fun isLast() = last

    fun setTabSkin(value: DayTileSkin) {
        tabSkin = value
        invalidateSkin()
    }

    fun setFocusedSkin(value: DayTileSkin) {
        focusedTabSkin = value
        invalidateSkin()
    }

    fun setTitleFontStyle(value: FontStyle) {
        title.setFontStyle(value)
        invalidate()
    }

    fun setTemperatureFontStyle(value: FontStyle) {
        temperature.setFontStyle(value)
        invalidate()
    }

    fun setTexts(day: String, range: String) {
        title.setText(day)
        temperature.setText(range)
        invalidate()
    }

    fun isSelected() = selected

    fun setSelected(value: Boolean) {
        selected = value
        // Either skin may be unset; each one that exists gets the state, so a later focus change
        // shows a matching tab.
        tabSkin?.setSelected(value)
        focusedTabSkin?.setSelected(value)
        updateStyle()
    }

    /** A locked day (past the licence limit) is dimmed and cannot be picked. */
    fun isLocked() = locked

    fun setLocked(value: Boolean) {
        locked = value
        alpha = if (value) 0.4f else 1f
    }

    override fun pickSkin(): DisplayObject? =
        (if (isFocused && focusedTabSkin != null) focusedTabSkin else tabSkin) ?: getDefaultSkin()

    override fun updateStyle() {
        val c = if (isFocused && focusedTextColor != -1) focusedTextColor else stage?.uiManager?.getColor("color") ?: -1
        // With no colour found, both texts keep whatever colour they had.
        if (c == -1) return
        title.color = c
        temperature.color = c
    }

    override fun doLayout() {
        val w = if (explicitWidth.isNaN()) max(title.width, temperature.width) + paddingLeft + paddingRight else explicitWidth
        val h = if (explicitHeight.isNaN()) title.height + temperature.height + paddingTop + paddingBottom else explicitHeight
        // Min sizes clamp both the content size and an explicit size.
        setSizeInternal(max(w, minWidth), max(h, minHeight), true)
        // Example: height 60, title 20 and temperature 30 give top 5, so the title sits at y 5 and
        // the temperature at 25; positions are cut to whole pixels.
        val top = (height - title.height - temperature.height) / 2
        title.x = ((width - title.width) / 2).toInt().toFloat()
        title.y = top.toInt().toFloat()
        temperature.x = ((width - temperature.width) / 2).toInt().toFloat()
        temperature.y = (top + title.height).toInt().toFloat()
    }
}
