package inspector

import app.pulse.TemperatureIndicator
import i18n.Localization
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.Control

/**
 * The temperature header with the inspector body under it (above it when reversed), revealed by
 * progress 0..1: the body fades and slides in. A tap on the header fires onClick.
 */
class InspectorView(val body: Inspector, val header: TemperatureIndicator) : Control() {
    val onClick = EventDispatcher<InspectorView>()
    var isOpen = false
        set(value) {
            field = value
            header.setExpanded(value)
        }
    private var progress = 0f
    private var reversed = false
    private var overlay: DisplayObject? = null
    private var headerPressed = false
    private var hudHeight = 0
    private val headerListener = EventListener<RsMotionEvent> { e ->
        when (e.getAction()) {
            // A click needs a press and a release on the header.
            0 -> headerPressed = true
            1 -> if (headerPressed) {
                headerPressed = false
                // A release outside the header's area ends the press without a click.
                if (header.hitTest(e.getX(), e.getY())) onClick.dispatch(this)
            }
            // Action 3 cancels the press.
            3 -> headerPressed = false
        }
    }

    init {
        addChild(body)
        addChild(header)
        header.isInteractive = true
        header.onMotion.add(headerListener)
        // The view starts closed, with the body hidden and fully transparent.
        setProgress(0f)
    }

    fun setProgress(value: Float) {
        progress = value
        body.alpha = value
        // At progress 0 the body is hidden, not just transparent.
        body.isVisible = value > 0f
        invalidate()
    }

    fun setReversed(value: Boolean) {
        reversed = value
        invalidate()
    }

    /** The header row is at least the HUD's height, with the header centred in it. */
    fun setHudHeight(value: Int) {
        // An unchanged height causes no relayout.
        if (hudHeight == value) return
        hudHeight = value
        invalidate()
    }

    /** Settles at the open or closed end. */
    fun completeTransition() {
        // Setting isOpen only expands the header; the body snaps to its end here.
        setProgress(if (isOpen) 1f else 0f)
    }

    /** Shows the first page again, in place. */
    fun reset() {
        invalidate()
    }

    /** The scene overlay behind the open inspector (kept for the screens). */
    fun setOverlay(value: DisplayObject?) {
        overlay = value
    }

    override fun doLayout() {
        header.validate()
        body.validate()
        // The inspector takes the screen's right column (left in RTL) of the width it is given,
        // one HUD height from the edge, and leaves the rest to the other column.
        val columnWidth = maxOf(header.width, body.width)
        val w = if (explicitWidth.isNaN()) columnWidth else explicitWidth
        // With explicitWidth = 1000, column 300 and HUD 60, the column starts at 640, or at 60 in
        // RTL. With no explicit width, it starts at 0.
        val left = if (explicitWidth.isNaN()) 0f else if (Localization.isRtl) hudHeight.toFloat() else w - columnWidth - hudHeight
        // The closed body is offset by a quarter of its height, e.g. 400 high at progress 0.5
        // gives 50.
        val slide = (1 - progress) * body.height * 0.25f
        val rowHeight = maxOf(header.height, hudHeight.toFloat())
        header.x = left + (columnWidth - header.width) / 2
        body.x = left + (columnWidth - body.width) / 2
        header.y = (rowHeight - header.height) / 2
        // When reversed, the body sits above the header row at a negative y.
        body.y = if (reversed) -body.height + slide else rowHeight - slide
        // The reported height grows with progress, from the row alone up to row plus body.
        setSizeInternal(w, rowHeight + body.height * progress, true)
    }

    override fun doDispose() {
        // The listener is added in init, so it is removed here.
        header.onMotion.remove(headerListener)
        super.doDispose()
    }
}
