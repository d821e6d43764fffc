/*
 * Animates the weather inspector between closed (progress 0) and open (progress 1), and keeps its
 * visibility in step with the HUD options, the stage and the moment model. A click on the view
 * runs toggleListener, which calls startAnimation. startAnimation lays out target Bounds through
 * setupAnimation and starts a Ticker. The tick listener eases animProgress into setProgress until
 * finishAnimation settles isOpen and, for click-started runs, writes the result back to UiOptions.
 * pendingLayout marks Bounds laid out for a transition not yet settled, and ensureLayout,
 * setDragging and resetState let callers set one up, pause it or end it.
 */
package app.tablet

import diagnostics.Analytics
import android.view.animation.AccelerateDecelerateInterpolator
import platform.Threads
import time.TimeUtil
import app.pulse.TemperatureIndicator
import i18n.Localization
import inspector.Inspector
import inspector.InspectorView
import moment.MomentModel
import device.DeviceInfo
import rs.core.event.Event
import rs.core.event.EventListener
import time.Ticker
import tween.Bounds
import values.Primitives
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

/**
 * Displays (shows and hides) the weather inspector.
 */
class InspectorController(private val screen: LandscapeView, val inspector: Inspector, val temperatureIndicator: TemperatureIndicator) {
    /**
     * Eased position of the transition, 0 closed and 1 open. closeInspector and
     * applyPendingVisibility treat anything above 0.5 as open.
     */
    var progress = 0.0f
        private set
    val inspectorView: InspectorView = InspectorView(inspector, temperatureIndicator)

    /**
     * True from setupAnimation until closeInspector, while Bounds are laid out for a transition
     * that has not been settled.
     */
    var pendingLayout = false
        private set
    /**
     * Set only by a click toggle, so only click-started animations persist their final state to
     * UiOptions in applyPendingVisibility.
     */
    private var closePendingInspector = false
    private var compact = false
    private val changedListener: EventListener<Any?>
    private val resetListener: EventListener<Any?>
    var animating = false
        private set
    /**
     * The sign gives the direction and the magnitude gives the rate: 0.004 per unit of
     * TimeUtil.now(), so a full sweep from 0 to 1 takes 250 units.
     */
    private var animSpeed = 0.004f
    /**
     * Linear position fed to the interpolator; progress holds the eased result.
     */
    private var animProgress = 0.0f
    private var animStart = 0L
    private val animInterpolator = AccelerateDecelerateInterpolator()
    private var addedToStage = false
    private var inspectorBounds: Bounds? = null
    private var hudBounds: Bounds? = null
    private var temperatureBounds: Bounds? = null
    private var cloudBounds: Bounds? = null
    private var precipitationBounds: Bounds? = null
    /**
     * Direction the current layout was set up for (true when opening). toggleListener heads the
     * other way while a layout is pending.
     */
    private var reversedLayout = false
    private val momentModel: MomentModel

    private var animTicker: Ticker = Ticker(1L)
    /**
     * Advances by elapsed time rather than by a fixed step, so uneven ticks keep the same speed.
     * For example, animProgress 0.5 with speed 0.004 and dt 150 gives 1.1, which is clamped to 1
     * and finishes the animation.
     */
    private val animTickListener = EventListener<Long> { event ->
        val now = TimeUtil.now()
        val dt = now - animStart
        animStart = now
        var finish = false
        animProgress += animSpeed * dt
        if (animSpeed > 0) {
            if (animProgress > 1) {
                animProgress = 1.0f
                finish = true
            }
        } else if (animProgress < 0) {
            animProgress = 0.0f
            finish = true
        }
        val easedProgress = this.animInterpolator.getInterpolation(animProgress)
        this.setProgress(easedProgress)
        if (finish) {
            finishAnimation()
        }
    }

    /**
     * A pending layout without a running animation means a drag is steering progress, so clicks
     * are ignored. While the HUD is hidden, a click only reveals the HUD.
     */
    private val toggleListener = EventListener<Any?> { event ->
        if (pendingLayout && !animating) return@EventListener
        if (!UiOptions.Hud.isVisible()) {
            screen.hud.setHudVisible(true)
            return@EventListener
        }
        var open = !inspectorView.isOpen
        // While a layout is pending, head opposite to the direction it was set up for, so a second
        // click during an animation reverses it.
        if (pendingLayout) open = !reversedLayout
        closePendingInspector = true
        startAnimation(open)
    }

    private inner class PageChangedListener : EventListener<Any?> {
        /**
         * Records that the user paged the inspector. onAddedToStage reports this flag as
         * "inspector_swiped".
         */
        private fun handlePageChanged() {
            UiOptions.Hud.inspector.setPageChanged(true)
        }

        override fun onEvent(value: Any?) {
            Threads.getMainThread().post { -> handlePageChanged() }
        }
    }

    /**
     * Reacts to option changes on the screen's thread: it re-applies visibility without forcing,
     * then validates the layout.
     */
    private val refreshListener: EventListener<Any?> = EventListener { event ->
        screen.threadController.post {
            updateVisibility(false)
            screen.validate()
        }
    }

    private val updateListener: EventListener<Event> = EventListener { event -> updateInspectorOptions() }

    /**
     * Runs on every stage render, so the phone rule that depends on isRendered is checked again
     * once the stage draws.
     */
    private val stageRenderListener: EventListener<Any?> = EventListener { event -> updateVisibility(false) }

    init {
        this.momentModel = screen.view.getModel().getMomentModel()
        // Setup that needs the stage waits until the view first joins it, and is posted to the
        // screen's thread.
        inspectorView.onAddedToStage.once { screen.threadController.post { onAddedToStage() } }

        this.changedListener = PageChangedListener()
        resetListener = EventListener { event -> inspectorView.reset() }
    }

    fun refreshOptions() {
        updateInspectorOptions()
    }

    fun setCompact(value: Boolean) {
        compact = value
    }

    fun setProgress(value: Float) {
        progress = value
        inspectorView.setProgress(value)
        // hiding self then containers
        val controlAlpha = java.lang.Math.min(1.0, java.lang.Math.max(0.0, (value - 0.2) * 2)).toFloat()
        if (inspectorBounds != null) inspectorBounds!!.update(controlAlpha)
        if (hudBounds != null) hudBounds!!.update(controlAlpha)
        if (temperatureBounds != null) temperatureBounds!!.update(controlAlpha)
        if (cloudBounds != null) cloudBounds!!.update(controlAlpha)
        if (precipitationBounds != null) precipitationBounds!!.update(controlAlpha)
    }

    /** A drag takes the inspector over from a running animation; the drag's end settles it (finish or animate). */
    fun setDragging(value: Boolean) {
        // Stopping the ticker keeps pendingLayout and progress, so a later startAnimation resumes
        // from the dragged position instead of laying out again.
        if (value && animating) cancelAnimation()
    }

    /**
     * If a layout is already pending, this only halts a running animation so the caller can drive
     * progress; otherwise it lays out for the given direction.
     */
    fun ensureLayout(reversed: Boolean) {
        if (pendingLayout) {
            if (animating) {
                cancelAnimation()
            }
            return
        }
        setupAnimation(reversed)
    }

    /**
     * Clears every Bounds first, so on non-phone devices they stay null and only the inspector
     * view follows progress.
     */
    private fun setupAnimation(reversed: Boolean) {
        pendingLayout = true
        reversedLayout = reversed
        inspectorBounds = null
        hudBounds = null
        temperatureBounds = null
        cloudBounds = null
        precipitationBounds = null

        inspectorView.setReversed(reversed)
        val uiManager = inspectorView.requireStage().uiManager
        val dpiScale = uiManager.scale
        val py = screen.hudBaseHeight

        // On phones each HUD element gets a start and end position. The time indicator goes from x
        // hudHeight to beyond the left edge by its width plus 30 scaled units. The live button,
        // actions and chance container move down towards the bottom of the inspector body.
        if (DeviceInfo.isPhone()) {
            val timeIndicator = screen.timeIndicatorController.indicator
            inspectorBounds = Bounds(timeIndicator.xWrapper, timeIndicator.yWrapper)
            inspectorBounds!!.setFrom(screen.hudHeight, timeIndicator.y)
            inspectorBounds!!.setTo(-timeIndicator.width - 30 * dpiScale, timeIndicator.y)

            val liveButton = screen.liveButtonController.button
            val liveBounds = Bounds(liveButton.xWrapper, liveButton.yWrapper)
            var y = timeIndicator.y + timeIndicator.height + py
            // Long localized texts push the live button's start below the inspector and
            // temperature indicator instead of under the time indicator.
            if (Localization.longTexts) {
                y = 15 * dpiScale + (inspectorView.y + temperatureIndicator.height + py)
            }
            liveBounds.setFrom(liveButton.x, y + 0.0f)
            liveBounds.setTo(liveButton.x, inspectorView.y + inspectorView.body.height + py + 0.0f)
            hudBounds = liveBounds

            val actions = screen.actionsContainer
            val actionsBounds = Bounds(actions.xWrapper, actions.yWrapper)
            actionsBounds.setFrom(actions.x, inspectorView.y + inspectorView.header.height + py + 0.0f)
            actionsBounds.setTo(actions.x, inspectorView.y + inspectorView.body.height + py + 0.0f)
            temperatureBounds = actionsBounds

            // In compact mode the chance container starts right under the header, otherwise one
            // actions row lower. It always ends one actions row plus py below the body, so it
            // stays under the actions.
            var shift = if ( !compact ) actions.height + py + 0.0f else 0.0f
            var dy = actions.height + py + 0.0f

            val chanceContainer = screen.precipitationChanceController.precipitationChanceContainer
            val chanceBounds = Bounds(chanceContainer.xWrapper, chanceContainer.yWrapper)
            chanceBounds.setFrom(chanceContainer.x, inspectorView.y + inspectorView.header.height + py + shift)
            chanceBounds.setTo(chanceContainer.x, inspectorView.y + inspectorView.body.height + py + dy)
            precipitationBounds = chanceBounds
        }
    }

    /**
     * Stops ticks but leaves progress, pendingLayout and the Bounds as they are.
     */
    private fun cancelAnimation() {
        if (!animating) return
        animTicker.stop()
        val onTick = animTicker.onTick
        onTick.remove(animTickListener)
        animating = false
    }

    /**
     * The wanted state is HUD visible with the inspector option on; phones also require that the
     * stage has rendered. Phones and forced calls set isOpen directly, and forced calls also snap
     * progress. Otherwise the call only invalidates the screen.
     */
    private fun updateVisibility(force: Boolean) {
        val isWeather = UiOptions.Hud.isVisible()
        val isInspector = UiOptions.Hud.inspector.isVisible()
        val isRendered = screen.requireStage().isRendered
        var value = isWeather && isInspector
        if (DeviceInfo.isPhone()) {
            value = if (value && isRendered) true else false
        }
        if (inspectorView.isOpen == value) return
        if (force || DeviceInfo.isPhone()) {
            inspectorView.isOpen = value
            if (force) {
                setProgress(if (value) 1f else 0f)
            }
        }
        screen.invalidate()
    }

    /**
     * Returns early when there is no date panel. Date controls are enabled in layoutVersion 2, or
     * when TimeUtil.deltaDays from the last forecast interval's local start to the moment's time
     * is zero or more. The panel is active only in layoutVersion 0.
     */
    private fun updateInspectorOptions() {
        val inspector = this.inspector.datePanel ?: return
        val lastInterval = momentModel.weather.forecast.findLastInterval()
        var dateSet = false
        if (lastInterval != null) {
            val intervalStart = TimeUtil.toLocalTime(lastInterval.start, momentModel.moment.timeZone)
            val delta = TimeUtil.deltaDays(intervalStart, momentModel.moment.time)
            dateSet = delta >= 0
        }
        val portrait = screen.layoutVersion == 2
        val dateEnabled = portrait || dateSet
        inspector.setDateEnabled(dateEnabled)
        inspector.setAltStyle(dateEnabled)
        inspector.setActive(screen.layoutVersion == 0)
    }

    private fun onAddedToStage() {
        // Registering twice would duplicate every listener added below, while dispose removes each
        // only once.
        if (addedToStage) throw IllegalStateException("Added twice")
        inspectorView.onAddedToStage.remove(::onAddedToStage)
        addedToStage = true
        inspectorView.setOverlay(screen.dimOverlay)
        // Forced, so the view starts snapped to the stored state without animating.
        updateVisibility(true)

        inspectorView.onClick.add(toggleListener)
        YoModel.options.onChange.add(refreshListener)
        this.screen.requireStage().onRender.add(this.stageRenderListener)
        momentModel.onChange.add(this.updateListener)
        inspector.onPageChange.add(changedListener)
        if (inspector.hasPager()) {
            inspector.pager.onChange.add(resetListener)
        }

        updateInspectorOptions()

        // Logged once at setup: whether the inspector is open and whether the page-changed flag is
        // set.
        val inspectorOpen = Primitives.of(inspectorView.isOpen)
        val openParams = HashMap<String, Any?>()
        openParams.put("open", inspectorOpen)
        Analytics.logEvent("inspector_open", openParams)

        val swipedParams = HashMap<String, Any?>()
        val swiped = Primitives.of(UiOptions.Hud.inspector.isPageChanged())
        swipedParams.put("swiped", swiped)
        Analytics.logEvent("inspector_swiped", swipedParams)
    }

    /**
     * Order matters: the ticker stops before isOpen is settled from progress, and the stored
     * option is written last using the same 0.5 threshold.
     */
    private fun finishAnimation() {
        cancelAnimation()
        closeInspector()
        applyPendingVisibility()
    }

    private fun closeInspector() {
        pendingLayout = false
        val visible = progress > 0.5f
        inspectorView.isOpen = visible
        inspectorView.completeTransition()
    }

    private fun applyPendingVisibility() {
        if (closePendingInspector) {
            closePendingInspector = false
            val open = progress > 0.5f
            Threads.getMainThread().post { -> setInspectorVisible(open) }
        }
    }

    private fun setInspectorVisible(value: Boolean) {
        UiOptions.Hud.inspector.setVisible(value)
    }

    fun startAnimation(open: Boolean) {
        // The direction is updated before the animating check, so calling during a run reverses it
        // in place from the current animProgress.
        animSpeed = (if (open) 1 else -1) * java.lang.Math.abs(animSpeed)
        if (animating) return
        animating = true
        var startProgress = progress
        // Without a pending layout, the animation starts from the closed or open end. With one
        // (after a drag or a reversal), it continues from the current progress.
        if (!pendingLayout) {
            setupAnimation(open)
            startProgress = (if (open) 0.0f else 1.0f)
        }
        animProgress = startProgress
        animTicker.onTick.add(animTickListener)
        animStart = TimeUtil.now()
        animTicker.start()
    }


    /**
     * Removes each listener that onAddedToStage added. A running animation is cancelled first so
     * the ticker stops calling setProgress.
     */
    fun dispose() {
        if (animating) {
            cancelAnimation()
        }
        momentModel.onChange.remove(this.updateListener)
        YoModel.options.onChange.remove(refreshListener)
        screen.requireStage().onRender.remove(this.stageRenderListener)
        inspectorView.onClick.remove(toggleListener)
        if (inspector.hasPager()) {
            inspector.pager.onChange.remove(resetListener)
        }
        inspector.onPageChange.remove(changedListener)
        inspectorView.dispose()
    }

    /**
     * Settles isOpen from progress and clears pendingLayout, without stopping a running animation
     * or writing UiOptions.
     */
    fun resetState() {
        closeInspector()
    }
}
