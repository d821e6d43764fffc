/*
 * Controls popup interstitial ads for one app window through the InterstitialOwner it creates.
 * Each listener field (remote config, start, stop, native window open and close, ad ready, ad
 * closed, license and tick) calls update, which does nothing, as do requestShow and show. start
 * asks the owner to load. showYoInterstitial runs its callback either at once or when the owner's
 * onClosed fires. dispose releases the owner, so it should be called once the window is done.
 */
package yo.app.view.ads

import me.AppWindowBase
import rs.core.event.Event
import rs.core.event.EventListener

class PopupAdController(val win: AppWindowBase) {
    /**
     * Created with the controller and tied to win; start and dispose pass straight through to it.
     */
    private val interstitialOwner = InterstitialOwner(win)

    private val onRemoteConfigChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }
    var visible: Boolean = false
        private set

    private val onStop = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onStart = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onNativeWindowOpen = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onNativeWindowClose = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onAdReadyChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onAdClosed: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onLicenseChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    fun start() {
        interstitialOwner.load()
    }

    fun update() {
    }

    fun requestShow() {
    }

    fun show() {
    }

    /** Without a loaded interstitial (no fill) onClosed runs at once. */
    fun showYoInterstitial(onClosed: Runnable?) {
        if (!interstitialOwner.isLoaded) {
            onClosed?.run()
            return
        }
        // addOnce runs the callback for this show only, not on later closes; it is added before
        // show so that a close dispatched during show still reaches it.
        interstitialOwner.onClosed.addOnce { onClosed?.run() }
        interstitialOwner.show()
    }

    fun dispose() {
        interstitialOwner.dispose()
    }

    private val tickWait: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    companion object {
        private const val DEBUG = false

        /**
         * 5 minutes
         */
        private const val WAIT_DELAY: Long = 300000

        private const val FORCE_ADMOB = true

        private const val FIRST_SKIP_COUNT = 1
        private const val NEXT_SKIP_COUNT = 4
    }
}
