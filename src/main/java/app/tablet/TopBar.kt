package app.tablet

import rs.lib.mp.ui.Control

/** The HUD top strip; the screens place the forecast, time bar and buttons in it. */
class TopBar : Control() {
    /**
     * Null until assigned; the bar never creates one itself.
     */
    var locationButton: LocationButton? = null

    override fun getTypeName() = "TopBar"
}
