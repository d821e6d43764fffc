/*
 * A button that can show a "key" icon in its bottom-right corner. The icon is recreated on each
 * stage add, takes the label's color transform and the content's alpha in updateStyle, and is
 * placed and shown or hidden in doLayout.
 */
package app.pulse

import rs.lib.mp.pixi.Sprite
import rs.lib.mp.gl.ui.RsButton

class KeyHint : RsButton() {
    private var keyVisible = false
    private lateinit var keyIcon: Sprite

    override fun updateStyle() {
        super.updateStyle()
        if (!this.isOnStage()) return

        if (this::keyIcon.isInitialized) {
            val keyIcon = this.keyIcon
            val colorTransform = checkNotNull(this.getLabel()).colorTransform
            keyIcon.colorTransform = colorTransform

            val alpha = checkNotNull(this.getContent())
            keyIcon.alpha = alpha.alpha
        }
    }

    fun isKeyVisible(): Boolean {
        return this.keyVisible
    }

    fun setKeyVisible(value: Boolean) {
        if (this.keyVisible == value) return
        this.keyVisible = value
        this.invalidate()
    }

    override fun doStageAdded() {
        // Any icon left from an earlier stage add is removed first, so re-adding does not stack
        // two icons.
        if (this::keyIcon.isInitialized) this.removeChild(this.keyIcon)
        this.keyIcon = (this.requireStage().getUiAtlas().createSprite("key"))
        this.addChild(this.keyIcon)
        super.doStageAdded()
    }

    override fun doLayout() {
        super.doLayout()
        if (!this.isOnStage()) {
            return
        }
        val keyIcon = this.keyIcon
        keyIcon.visible = this.keyVisible

        // The inset is twice the theme margin, e.g. margin 4 places the icon 8 units from the
        // right and bottom edges.
        val inset = 2 * this.requireStage().getUiManager().getTheme().getMargin()
        keyIcon.x = this.width - inset - keyIcon.width
        keyIcon.y = this.height - inset - keyIcon.height
    }
}
