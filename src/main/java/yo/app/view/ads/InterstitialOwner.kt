package yo.app.view.ads

import me.AppWindowBase
import rs.core.event.Signal

class InterstitialOwner(appWindow: AppWindowBase) {
    var onClosed = Signal()
    var onLoadFinish = Signal()

    fun load() {
    }

    fun show() {
    }

    fun dispose() {
    }

    /**
     * No ad network fills it: never loading nor loaded, show does nothing and onClosed is never
     * dispatched.
     */
    val isLoading: Boolean
        get() = false

    val isLoaded: Boolean
        get() = false
}
