/*
 * A landscape panel with its own style name that starts dimmed on any device that is not
 * large-screen.
 */
package app.tablet

import landscape.LandscapeNest
import device.DeviceInfo
import app.pulse.LandscapePanel

class WallpaperLandscapePanel(landscapeNest: LandscapeNest) : LandscapePanel(landscapeNest) {
    private var panelStyleName = "WallpaperLandscapePanel"

    init {
        if (!DeviceInfo.isLargeScreen()) {
            dimmed = true
        }
    }

    override fun getStyleName(): String = panelStyleName

    companion object {
    }
}
