package header

import app.tablet.LocationButton
import rs.core.event.EventListener
import rs.lib.mp.ui.Control
import text.FontStyle
import text.TextField
import yo.lib.mp.model.YoModel

/**
 * The title bar with the selected location's name; the top inset keeps the status bar clear.
 * The header model argument of the screens is not needed.
 */
class Header(@Suppress("UNUSED_PARAMETER") model: Any?) : Control(TextField()) {
    var bottomOffset = 0f
    var spacingX = 0f
    private val title get() = content as TextField
    /**
     * The title is updated on this control's thread, whatever thread the change comes from.
     */
    private val locationListener = EventListener<Any?> { threadController.post { updateTitle() } }

    fun setTopInset(value: Float) {
        // The padding keeps the title below the status bar.
        setPaddingTop(value)
    }

    override fun setFontStyle(value: FontStyle?) {
        super.setFontStyle(value)
        title.setFontStyle(value)
    }

    override fun updateStyle() {
        val c = stage?.uiManager?.getColor("color") ?: -1
        if (c != -1) title.color = c
    }

    private fun updateTitle() {
        // A posted update can arrive after dispose.
        if (isDisposed) return
        title.setText(LocationButton.selectedLocationName())
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Listens only while on the stage; the listener is removed in doStageRemoved, and the
        // title is refreshed here at once.
        YoModel.locationManager.onChange.add(locationListener)
        updateTitle()
    }

    override fun doStageRemoved() {
        YoModel.locationManager.onChange.remove(locationListener)
        super.doStageRemoved()
    }
}
