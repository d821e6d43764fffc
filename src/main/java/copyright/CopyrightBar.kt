/*
 * Shows "© name" for the nest's current landscape in a text control whose skin is a colour-0 quad.
 * It listens for landscape changes only while on the stage and refreshes its text when added, so
 * the line matches the landscape whenever it is shown.
 */
package copyright

import app.tablet.LandscapeNestedPanel
import landscape.LandscapeChangeEvent
import rs.lib.mp.pixi.Quad
import rs.lib.mp.ui.Control
import text.FontStyle
import text.TextField

/** One line naming the current landscape; over the landscape it gets a translucent background. */
class CopyrightBar(private val screen: LandscapeNestedPanel) : Control(TextField()) {
    var backgroundAlpha = 0.5f
    private val text get() = content as TextField
    private val background = Quad().apply { color = 0 }
    private val changeListener: (LandscapeChangeEvent) -> Unit = { updateText() }

    init {
        setSkin(background)
        setOverlay(false)
    }

    /**
     * Reads backgroundAlpha at call time, so a later change to backgroundAlpha shows only after
     * the next setOverlay(true).
     */
    fun setOverlay(value: Boolean) {
        background.alpha = if (value) backgroundAlpha else 0f
    }

    override fun setFontStyle(value: FontStyle?) {
        super.setFontStyle(value)
        text.setFontStyle(value)
    }

    private fun updateText() {
        val name = screen.landscapeNest.landscape.info?.manifest?.name
        // A landscape without a manifest name gives an empty line rather than a lone ©.
        text.setText(if (name == null) "" else "© $name")
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeNest.onLandscapeChange.add(changeListener)
        updateText()
    }

    override fun doStageRemoved() {
        screen.landscapeNest.onLandscapeChange.remove(changeListener)
        super.doStageRemoved()
    }
}
