package app.tablet

import buttons.RsButton
import locale.Platform
import rs.lib.mp.ui.WidgetBase

/**
 * Non-interactive labelled button used only as a "Weather forecast" caption.
 */
class WeatherForecastButton : WidgetBase(create()) {
    override fun doAdded() {
        // Style needs the stage, so it is applied on add rather than in the constructor.
        val landscapeContext = requireStage().getUiManager().getStyleSheet().getDefaultStyle()
        val button = getContentWidget() as RsButton
        button.setStyle(landscapeContext)
        button.getLabel().setText(Platform.translate("Weather forecast"))
        button.setInteractive(false)
        button.validate()
    }

    companion object {
        private fun create(): RsButton = RsButton()
    }
}
