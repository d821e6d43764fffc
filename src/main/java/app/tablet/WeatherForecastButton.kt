/*
 * A control wrapping a plain RsButton; on each stage add it styles it, sets the translated
 * "Weather forecast" label, turns interaction off, and validates.
 */
package app.tablet

import rs.lib.mp.gl.ui.RsButton
import i18n.Localization
import rs.lib.mp.ui.Control

class WeatherForecastButton : Control(create()) {
    override fun doStageAdded() {
        super.doStageAdded()
        val button = getContent() as RsButton
        button.applyStyle()
        button.getLabel().setText(Localization.translate("Weather forecast"))
        button.setInteractive(false)
        button.validate()
    }

    companion object {
        private fun create(): RsButton = RsButton()
    }
}
