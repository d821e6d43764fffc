package phone

import inspector.Inspector
import moment.MomentModel
import text.FontStyle

/** The phone inspector: a big temperature in a fixed text colour. */
class PhoneInspector(momentModel: MomentModel) : Inspector(momentModel) {
    fun setTemperatureFontStyle(f: FontStyle) {
        valueText.setFontStyle(f)
        // Invalidates so the new font is drawn.
        invalidate()
    }

    fun setTextColor(value: Int) {
        fixedTextColor = value
        updateStyle()
    }
}
