/*
 * Shows a LIVE button that returns the model to the live moment, and slides its container between
 * a live and a hidden x position. updateVisibility reruns on every model moment change and derives
 * visibility from the moment, any pending live transition, the screen layout version and the
 * config; moveTo then drives one shared Tween toward liveX or hiddenX. The screen supplies both
 * positions through setLiveX and setHiddenX, which only move the container when they match the
 * current state. Locale changes relabel the button through the screen's thread controller, and
 * dispose detaches every listener.
 */
package app.tablet

import layout.HorizontalLayout
import platform.AppConfig
import platform.Threads
import rs.lib.mp.gl.ui.RsButton
import i18n.Localization
import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer
import animation.Tween
import device.DeviceInfo
import time.Moment

class LiveButtonController(private val screen: LandscapeView) {
    /**
     * NaN never equals any float, so the first moveTo always proceeds and places the container.
     */
    private var x = Float.NaN
    private var visible = false

    val button = RsButton()

    val container = LayoutContainer(HorizontalLayout().let {
        it.setAlignment(2)
        // The gap is four times the integer UI scale.
        it.setGap(screen.requireStage().getUiManager().getIntScale() * 4f)
        it
    })

    private var liveX = 0

    private var hiddenX = 0

    private var tween: Tween? = null

    private var visibilityForced = false

    private var isDisposed = false

    private val buttonListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLive(event as RsButton)
        }

        private fun onLive(event: RsButton) {
            screen.view.getLandscape().getViewport().getInteraction().onUserAction()

            screen.view.getModel().getMomentController().goLive()

            // On compact layouts, a click while the button is active also switches the forecast
            // panel to its live display.
            if (DeviceInfo.isCompactLayout() && button.isActive()) {
                screen.forecastPanelController.getView().showLive(true)
            }
        }
    }

    private val landscapeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLandscapeChange(event as Moment)
        }

        fun onLandscapeChange(event: Moment) {
            updateVisibility()
        }
    }

    private val updateCallback: () -> Unit = { scheduleRefresh() }

    private val tweenListener = object: Tween.Listener {

        override fun onAnimationCancel(animation: Tween) {
        }

        override fun onAnimationEnd(animation: Tween) {
            // On compact layouts the button is hidden when a slide ends in the hidden state and
            // shown again whenever a slide starts.
            if (DeviceInfo.isCompactLayout()) {
                button.setVisible(isVisible())
            }
            container.invalidate()
        }

        override fun onAnimationRepeat(animation: Tween) {
        }

        override fun onAnimationStart(animation: Tween) {
            if (DeviceInfo.isCompactLayout()) button.setVisible(true);
            container.invalidate()
        }

    }

    init {

        // Compact layouts start with the button hidden; the tween listener toggles it from then
        // on.
        if (DeviceInfo.isCompactLayout()) {
            button.setVisible(false)
        }

        button.name = "yo-live-button"
        button.setToggleable(false)
        button.initialize()

        button.setReadConflict(screen.hudReadConflict)

        button.onClick.addListener(buttonListener)

        button.getLabel().setText(Localization.translate("LIVE"))
        container.addChild(button)
        screen.view.getModel().getMomentModel().moment.onChange.addListener(landscapeListener)
        // The locale listener is attached on the main thread
        Threads.getMainThread().post { Localization.onLocaleChange.add(updateCallback) }
    }

    private fun updateLabel() {
        button.getLabel().setText(Localization.translate("LIVE"))
        button.invalidate()
    }

    fun dispose() {
        isDisposed = true
        // Removed on the main thread, matching how the listener was added.
        Threads.getMainThread().post { Localization.onLocaleChange.remove(updateCallback) }
        button.onClick.removeListener(buttonListener)
        screen.view.getModel().getMomentModel().moment.onChange.removeListener(landscapeListener)

        tween?.cancel()
    }

    fun isVisible(): Boolean {
        return visible
    }

    /** Lays the button's container out, so the screen can read its size. */
    fun layout() {
        container.validate()
    }

    /**
     * The next visibility change is applied by toggling the button directly, with no slide, and
     * then the flag clears.
     */
    fun markForceVisibility() {
        visibilityForced = true
        updateVisibility()
    }

    fun setHiddenX(value: Int) {
        if (hiddenX == value) return
        hiddenX = value
        // While the button is shown, a new hidden position is only stored and used on the next
        // hide.
        if (visible) return
        moveTo(value.toFloat())
    }


    private fun scheduleRefresh() {
        screen.threadController.post { refresh() }
    }

    private fun refresh() {
        updateLabel()
    }

    fun setLiveX(value: Int) {
        if (liveX == value) return
        liveX = value
        if (!visible) return
        moveTo(value.toFloat())
    }

    private fun moveTo(x: Float) {
        // An unchanged target does not restart the tween.
        if (this.x == x) return
        this.x = x
        var t = tween
        // The first move places the container directly, later moves are animated
        if (t == null) {
            // The first call creates the tween but sets x directly without starting it, so nothing
            // slides.
            t = animation.Tweens.tweenX(container)
            t.setDuration(500)
            container.setX(x)
            t.addListener(tweenListener)
            tween = t
        } else {
            t.setTarget(x)
            // A running slide is ended before the tween restarts toward the new target.
            if (t.isRunning()) t.end()
            t.start()
        }
    }

    fun updateVisibility() {
        // Visible only when the moment is not live, no live transition is pending, the layout
        // version is not 2 and the config does not hide the button.
        val value = !screen.view.getModel().getMomentModel().moment.isLive
                && !screen.view.getModel().getMomentController().isLiveTransitionPending()
                && screen.layoutVersion != 2
                && !AppConfig.hideLiveButton

        if (visible == value) return
        visible = value
        // The screen is invalidated on each change so that its layout reads the new state.
        screen.invalidate()

        if (visibilityForced) {
            button.setVisible(value)
            visibilityForced = false
            return
        }

        if (value) {
            button.setActive(true)
            // Slides in only when the button is attached; otherwise only its active state changes.
            if (button.parent != null) {
                moveTo(liveX.toFloat())
            }
        } else {
            button.setActive(false)
            moveTo(hiddenX.toFloat())
        }
    }

}
