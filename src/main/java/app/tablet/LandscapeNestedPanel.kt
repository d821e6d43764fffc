package app.tablet

import nest.Landscape
import nest.LandscapeNest
import panels.PanelBase

/**
 * landscapeNest must be set before getLandscape is called, or a lateinit error is thrown.
 */
abstract class LandscapeNestedPanel : PanelBase() {
    lateinit var landscapeNest: LandscapeNest

    fun getLandscape(): Landscape = landscapeNest.getLandscape()
}
