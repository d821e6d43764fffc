package app.tablet

import layout.VerticalLayout
import rs.lib.mp.ui.LayoutContainer

/** The phone HUD's main column under the top bar. */
class MainPanel : LayoutContainer(VerticalLayout()) {
    init {
        name = "mainPanel"
        // The column takes its size from its children.
        setSizeToContent(true)
    }
}
