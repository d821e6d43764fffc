/*
 * A splash ad owner that never loads or holds an ad: load and dispose do nothing, and the shown
 * code never dispatches onLoadFinish.
 */
package yo.app.view.ads

import me.AppWindowBase
import rs.core.event.EventDispatcher

class NativeSplashAdOwner(appWindow: AppWindowBase) {
    var onLoadFinish: EventDispatcher<Any?> = EventDispatcher()

    fun load() {
    }

    fun dispose() {

    }

    val isLoading: Boolean
        get() = false

    val isLoaded: Boolean
        get() = false

}
