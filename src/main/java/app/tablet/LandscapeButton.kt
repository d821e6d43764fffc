/*
 * A round button that opens the landscapes screen and tints its icon black or white depending on
 * the guide state and the user's history. On stage add it enlarges its minimum size by 20%,
 * computes the tint, and posts an options subscription to the main thread. Options changes hop to
 * the thread controller and recompute the tint. Removal shrinks the size back, unsubscribes, and
 * cancels any guide controller.
 */
package app.tablet

import appview.AppView
import assets.UiAssets
import rs.lib.mp.ui.ThemeSkin
import rs.lib.mp.gl.ui.RsButton
import diagnostics.Analytics
import guide.GuideController
import rs.core.event.EventListener
import device.DeviceInfo
import platform.Threads
import time.TimeUtil
import yo.core.options.Options
import yo.lib.mp.model.YoModel

class LandscapeButton(private val view: AppView) : RsButton() {
    private var dimmed = false
    private var guideActive = false
    private var guideController: GuideController? = null

    var tapAction: () -> Unit = { onTapped() }
    /**
     * Takes tapAction's value at construction, and doTap calls this; assigning tapAction later
     * does not change what a tap runs.
     */
    var pressAction: () -> Unit = tapAction
    private var buttonStyle: String? = "round-button"

    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Options events can come from any thread, so the recompute is posted to the thread
            // controller, where disposal is checked first.
            threadController.post { onOptionsChanged() }
        }
    }

    init {
        name = "landscapeButton"
        isInteractive = true
        focusable = true
        touchable = true

        setIcon(UiAssets.getInstance().getIcons().getTexture("landscape"))
        setSkinClass(view.getTheme().getDefaultButtonSkinClass())
    }

    private fun onOptionsChanged() {
        if (isDisposed) return
        refreshDimming()
    }

    private fun onTapped() {
        Threads.getMainThread().post { openLandscape() }
    }

    private fun openLandscape() {
        view.getController().openLandscapes()
    }

    private fun subscribeOptions() {
        if (isDisposed) return
        YoModel.options.onChange.subscribe(stageListener)
    }

    private fun unsubscribeOptions() {
        YoModel.options.onChange.unsubscribe(stageListener)
    }

    fun getGuideController(): GuideController? = guideController

    fun getView(): AppView = view

    private fun setDimmed(value: Boolean) {
        if (dimmed == value) return
        dimmed = value
        applyDimmed()
    }

    fun setGuideController(value: GuideController?) {
        // A guide controller cannot be replaced by another one directly; set null first, then the
        // new value.
        if (value != null && guideController != null) {
            throw IllegalStateException("guideController is already set")
        }
        guideController = value
    }

    /**
     * Highlights the skin, and the guide state by itself forces the dimmed tint on phones and
     * tablets.
     */
    fun activateGuide() {
        val skin = getSkin() as ThemeSkin
        skin.startHighlight()
        guideActive = true
        refreshDimming()
    }

    fun deactivateGuide() {
        val skin = getSkin() as ThemeSkin
        skin.stopHighlight()
        guideActive = false
        refreshDimming()
    }

    private fun refreshDimming() {
        val now = TimeUtil.now()
        val interacted = Options.getLastInteractionTime()
        // 2592000000 ms is 30 days
        val hasNeverInteracted = TimeUtil.isUnset(interacted) || now > interacted + 2592000000L
        // Never dimmed on TV or wearable devices. Otherwise it is dimmed while the guide is
        // active, when no interaction is recorded or the last one is over 30 days old, or when the
        // landscape has never been visited. Last use 31 days ago on a phone gives dimmed.
        setDimmed(!DeviceInfo.isTv() && !DeviceInfo.isWearable() && (guideActive || hasNeverInteracted || !Options.isLandscapeVisited()))
    }

    private fun applyDimmed() {
        // Requires an icon sprite; a button without one throws here.
        val sprite = getIconSprite() ?: throw IllegalStateException("Required value was null.")
        if (dimmed) {
            // Dimmed paints the icon black and clears any color transform; undimmed paints it
            // white.
            sprite.setColor(0)
            sprite.setColorTransform(null)
        } else {
            sprite.setColor(0xffffff)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val sprite = getIconSprite() ?: throw IllegalStateException("Required value was null.")
        sprite.setColor(0xffffff)
        refreshDimming()
        // Each add grows the minimum size by 20% and removal takes it back, so it never compounds.
        setMinWidth(getMinWidth() * 1.2f)
        setMinHeight(getMinHeight() * 1.2f)
        Threads.getMainThread().post { subscribeOptions() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Divides by the same 1.2 factor that doStageAdded multiplied by.
        setMinWidth(getMinWidth() / 1.2f)
        setMinHeight(getMinHeight() / 1.2f)
        Threads.getMainThread().post { unsubscribeOptions() }
        // The guide controller is cancelled but stays assigned, so setGuideController still needs
        // null before a new one.
        val controller = guideController
        controller?.cancel()
        YoModel.options.onChange.unsubscribe(stageListener)
    }

    override fun doTap() {
        Analytics.logEvent("landscape_button_action", null)
        pressAction()
    }

    override fun getStyleName(): String? = buttonStyle

    override fun setStyleName(buttonStyle: String?) {
        this.buttonStyle = buttonStyle
    }
}
