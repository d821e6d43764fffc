/*
 * Shows a line of text inside a control whose skin is a TooltipBackground. When the control is
 * given a size, the background stretches its frame to it and puts a pointer sprite at the middle
 * of the bottom edge. Padding follows the UI scale when the tooltip is built.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import text.FontStyle
import text.TextField

/** A text bubble on a TooltipBackground. */
class Tooltip : Control(TextField()) {
    /**
     * This casts the content passed to the Control constructor.
     */
    private val text get() = content as TextField

    init {
        // Scale 2 gives 16 px; with no UiManager it is 8.
        setPadding(8 * (UiManager.getInstance()?.scale ?: 1f))
    }

    fun setText(value: String) {
        text.setText(value)
        // The control is invalidated so it lays out again around the new text.
        invalidate()
    }

    fun setBackground(value: TooltipBackground) {
        setSkin(value)
    }

    fun setTextColor(value: Int) {
        text.setColor(value)
    }

    override fun setFontStyle(value: FontStyle?) {
        super.setFontStyle(value)
        text.setFontStyle(value)
    }

    /**
     * Theme.apply finds initializers under this name.
     */
    override fun getTypeName() = "RsTooltip"
}

/** Sizes its frame to the tooltip and puts the pointer centred under it. */
class TooltipBackground(private val pointer: Sprite, private val frame: DisplayObject) : Container() {
    init {
        addChild(frame)
        addChild(pointer)
    }

    override fun setSize(w: Float, h: Float) {
        frame.setSize(w, h)
        // The pointer's origin sits at the centre of the frame's bottom edge.
        pointer.x = w / 2
        pointer.y = h
    }
}
