package eventbox

import appview.AppView
import layout.VerticalLayout
import rs.lib.mp.ui.LayoutContainer

/** Messages about the landscape under the HUD; nothing posts them in this app. */
class EventBox(@Suppress("UNUSED_PARAMETER") view: AppView) : LayoutContainer(VerticalLayout()) {
    fun start() {
        name = "eventBox"
        // The box takes its size from its content, not from a set size.
        setSizeToContent(true)
    }
}
