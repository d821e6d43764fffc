/*
 * Builds and lays out a tablet screen on top of a landscape view. initializeUi creates the HUD
 * widgets and controllers once, doLayout places them again on every layout pass, and
 * doBeforeChildrenDispose tears them down before the children go. Layout first moves a topY cursor
 * down through the status-bar filler, header, forecast bar and time bar. It then stacks HUD
 * content in two column cursors, leftY and rightY, which swap roles under RTL, while
 * inspectorBottom follows the lowest HUD edge and sizes the hud. Option changes come in through
 * optionsListener, which posts an invalidate so doLayout runs again.
 */
package app.tablet

import appview.AppView
import alarm.AlarmPromptController
import header.Header
import app.landscape.ui.LiveButtonPanel
import kotlin.math.floor
import kotlin.math.max
import platform.AppConfig
import platform.Threads
import me.AppWindowBase
import i18n.Localization
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import app.pulse.TemperatureIndicator
import classic.ClassicInspector
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

class AppTabletScreenController2(
    view: AppView,
) : LandscapeView(view) {
    /**
     * ORed into isWideLayout, so when true the wide layout applies even when the stage is not in
     * portrait orientation.
     */
    private var wideLayoutForced = false
    /**
     * Assigned in initializeUi; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var timeBarIndicator: TimeBarIndicator
    /**
     * Filler quad over the top screen inset; doLayout adds it to the hud only in the narrow layout
     * with a nonzero inset.
     */
    private val sideBackground = Quad().apply { setName("sideBackground") }
    /**
     * Created eagerly, but doLayout adds and starts it only the first time the badge option and
     * regular window mode both allow it.
     */
    private val licenseBadge = LicenseBadge()
    private val host get() = view
    /**
     * Read on each access. A value of 2 hides the header, forecast bar and time bar, and several
     * bottom elements need exactly 0.
     */
    private val regime get() = layoutVersion

    init {
        // Runs after the LandscapeView constructor has finished, because Kotlin runs superclass
        // construction before this class's initializers.
        hudVariant = 1
    }

    /**
     * Removal is enqueued on the main thread, so a change can still arrive after disposal; the
     * isDisposed check drops it. The invalidate is posted so layout reruns on the threadController
     * thread.
     */
    private val optionsListener = EventListener<Any?> {
        if (isDisposed) return@EventListener

        syncDebugState()
        threadController.post { invalidate() }
    }

    /**
     * Enqueued from initializeUi, so the view may already be disposed when this runs. The initial
     * syncDebugState makes the hud match the current options before any change event.
     */
    private fun subscribeOptions() {
        if (isDisposed) return

        syncDebugState()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun unsubscribeOptions() {
        // Removal works because optionsListener is a val, so the same instance that was added is
        // removed.
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * The wide layout decides whether the header, top filler, time bar panel, info button and hud
     * alert button are shown.
     */
    private fun isWideLayout(): Boolean = requireStage().isPortrait() || wideLayoutForced

    /**
     * The debug flag is computed on the calling thread and applied to the hud on the
     * threadController thread. The posted block checks isDisposed because it may run after
     * teardown.
     */
    private fun syncDebugState() {
        val debug = AppOptions.isTestMode() || AppConfig.isScreenshotMode || AppConfig.isDemoMode
        threadController.post {
            if (isDisposed) return@post
            hud.setDebug(debug)
        }
    }

    /**
     * Detaches listeners and disposes the controllers before the children are disposed.
     */
    override fun doBeforeChildrenDispose() {
        // Teardown is skipped unless isStarted is true, so the controllers built in initializeUi
        // are only touched when this flag is set.
        if (isStarted) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.stop()
            inspectorFolderController.dispose()
            infoFlowController.stop()
            liveButtonController.dispose()
            // The resize listener is removed before the controller is disposed, undoing the add in
            // initializeUi.
            precipitationChanceController.precipitationChanceContainer.onResize.remove(contentListener)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.dispose()
            actionsContainer.onResize.remove(contentListener)

            // Removing menuClickListener and clearing the field means a later layout pass would
            // have to create a fresh button.
            infoButton?.also {
                it.onClick.remove(menuClickListener)
                infoButton = null
            }

            reportWeatherButton.dispose()
            radarButton.dispose()
            landscapeButton.dispose()
            landscapeActionsButton.dispose()
            timeBarPanel?.also {
                // The settings listener is removed before the panel is disposed, undoing the add
                // in initializeUi.
                it.settings.remove(stageActionListener)
                it.dispose()
                timeBarPanel = null
            }

            // Enqueued on the main thread like subscribeOptions, so the add and the remove run in
            // order on one thread.
            Threads.getMainThread().enqueue(::unsubscribeOptions)
            fullScreenAlertButton.onResize.remove(contentListener)
        }

        // The parent teardown runs only after this class has released its own controllers and
        // listeners.
        super.doBeforeChildrenDispose()
    }

    override fun initializeUi() {
        header = Header(view.getModel().getMomentModel())
        topBar = TopBar()
        bottomInsetBar = Quad().apply { setName("bottomBar") }

        // Both controllers must exist before the forecast view is linked to the time bar view
        // further down.
        forecastPanelController = LicenseBadgeController(host)
        timeBarController = TimeInfoController(host)
        timeIndicatorController = TimeIndicatorController(this)
        timeBarIndicator = TimeBarIndicator(this)
        val stageModel = view.getModel().getMomentModel()
        val skyRenderer =
            ClassicInspector(stageModel).apply {
                isTransparent = true
                isInteractive = true
            }
        val temperatureIndicator = TemperatureIndicator(stageModel)
        inspectorFolderController = InspectorController(this, skyRenderer, temperatureIndicator)
        infoFlowController = InfoFlowController(this)

        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceView(this)
        precipitationChanceController.precipitationChanceContainer.onResize.add(contentListener)

        landscapeViewButtonsController = LandscapeEditButtons(this)

        alarmPromptController = AlarmPromptController(this)

        timeBarContainer = Container()
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(topBarModel)

        // getOrCreateView builds each view here, and the later getView calls return these same
        // instances.
        forecastPanelController.getOrCreateView().linkTimeBar(timeBarController.getOrCreateView())
        topBarModel.addChild(forecastPanelController.getView())
        topBarModel.addChild(timeBarController.getView())
        topBarModel.addChild(timeIndicatorController.indicator)
        val scale = requireStage().requireScreenInfo().scale
        val timeBarPanel = TimeBarPanel(host)
        // Panel height scales with the screen; for example, a scale of 2 gives 200 pixels.
        // doLayout later overrides the height to match the time indicator.
        timeBarPanel.setPanelHeight(100 * scale)
        timeBarPanel.settings.add(stageActionListener)

        topBarModel.addChild(timeBarPanel)
        this.timeBarPanel = timeBarPanel

        reportWeatherButton = WeatherReportButton(host)
        radarButton = RadarButton(host)
        landscapeButton = LandscapeButton(host)
        topBarModel.addChild(actionsContainer)
        actionsContainer.onResize.add(contentListener)
        // Starts hidden. doLayout switches it through setActive and shows it only when it reports
        // itself visible.
        fullScreenAlertButton =
            AlertButton(host).apply {
                isVisible = false
                setUnknownHidden(true)
                onResize.add(contentListener)
            }
        landscapeActionsButton = LandscapeActionsButton(host)

        leftContainer.addChild(landscapePanel)
        addChild(leftContainer)
        addChild(bottomContainer)
        hud.setHudVisible(UiOptions.Hud.isVisible())
        // Enqueued rather than called directly, so the subscription and the first debug sync
        // happen after initializeUi returns.
        Threads.getMainThread().enqueue(::subscribeOptions)
    }

    override fun doLayout() {
        super.doLayout()
        val stage = checkNotNull(this.stage)
        val rtl = Localization.isRtl
        val scale = stage.requireScreenInfo().scale
        val hudVisible = hud.isHudVisible()
        // EMPTY stands in when landscape info is missing, so toOverlayCopyrightBar can still be
        // read below.
        val manifest = landscape.info?.manifest ?: LandscapeManifest.EMPTY

        var topY = 0f

        val w = width
        val h = height
        // With a zero-sized view nothing is positioned; the pass is logged and abandoned.
        if (w == 0f || h == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=${w}, stage.height=${h}")
            return
        }

        val topInset = view.getScreenInsets().top
        val nest = landscapeNest
        // The nest is sized only while it is attached to a parent.
        if (nest.parent != null) {
            nest.setSize(width, height)
        }
        val dummy = sideBackground
        // For example, a 24-pixel inset in the narrow layout gives a filler from y 0 to 24 and
        // moves topY to 24.
        val isDummyVisible = !isWideLayout() && topInset != 0f
        DisplayUtil.setChildVisible(hud, dummy, isDummyVisible)
        if (isDummyVisible) {
            dummy.setX(0f)
            dummy.setY(0f)
            sideBackground.setSize(width, topInset)
            topY += topInset
        }

        val header = this.header
        header.bottomOffset = topInset
        // The header and the filler never show together, so a visible header starts at topY 0 and
        // spans the inset plus 64 scaled pixels. For example, an inset of 24 at scale 2 gives a
        // height of floor(24 + 128) = 152.
        val isHeaderVisible = isWideLayout() && regime != 2
        header.isVisible = isHeaderVisible
        if (isHeaderVisible) {
            header.setX(0f)
            header.setY(floor(topY.toDouble()).toFloat())
            header.setSize(w, floor(topInset + 64.0 * scale).toFloat())
            topY += header.height
        }

        val bar = forecastPanelController.getView()
        val isBarVisible = regime != 2
        bar.isVisible = isBarVisible
        // Width is set before validate so the bar computes its height from the final width; topY
        // then advances by that height.
        if (isBarVisible) {
            bar.isEnabled = isRegular()
            forecastPanelController.getView().setPortrait(stage.isPortrait())
            bar.width = w
            bar.validate()
            bar.setX(0f)
            bar.setY(floor(topY.toDouble()).toFloat())
            topY += bar.height
        }

        val timeBarView = timeBarController.getView()
        val isTimeBarVisible = regime != 2
        timeBarView.isVisible = isTimeBarVisible
        if (isTimeBarVisible) {
            timeBarView.isEnabled = isRegular()
            timeBarView.width = w
            timeBarView.validate()
            timeBarView.setX(0f)
            timeBarView.setY(floor(topY.toDouble()).toFloat())
            topY += timeBarView.height
        }

        // A top cutout adds 90 scaled pixels. For example, topY 152 at scale 2 with a cutout gives
        // 332, and with an inset of 24 the hud top offset becomes 308.
        val shiftedTopY = if (AppConfig.hasTopCutout) 90 * scale + topY else topY
        hud.setTopOffset(shiftedTopY - topInset)
        var leftY = (shiftedTopY + hudBaseHeight).toInt()
        width

        val inspectorPanel = this.inspectorFolderController.inspectorView
        if (inspectorPanel.parent == null) {
            val index = hud.children.indexOf(timeBarContainer)
            DisplayUtil.setChildVisible(topBarModel, inspectorPanel, true, index)
        }
        // Hiding the inspector through the option also closes it. Its body is hidden only while
        // the hud itself is visible.
        if (!UiOptions.Hud.inspector.isVisible()) {
            inspectorPanel.isOpen = false
        }
        inspectorPanel.isVisible = true

        inspectorPanel.isEnabled = isRegular()
        val hide = hudVisible && !UiOptions.Hud.inspector.isVisible()
        inspectorPanel.body.isVisible = !hide
        inspectorPanel.width = w
        inspectorPanel.setHudHeight(hudHeight.toInt())
        inspectorPanel.validate()
        inspectorPanel.setX(0f)
        inspectorPanel.setY(hudBaseHeight + topY)
        // The inspector's bottom edge seeds inspectorBottom, which each later HUD element can push
        // further down.
        var inspectorBottom = inspectorPanel.getY() + inspectorPanel.getHeight()
        // In RTL the two column cursors swap sides.
        var rightY: Int
        if (rtl) {
            rightY = leftY
            leftY = (hudBaseHeight + inspectorBottom).toInt()
        } else {
            rightY = (hudBaseHeight + inspectorBottom).toInt()
        }
        inspectorPanel.header.getX()
        // While the hud is hidden, the inspector's own extent no longer counts, so later elements
        // alone set the hud height.
        inspectorBottom = if (hudVisible) inspectorBottom else 0f
        val timeIndicator = timeIndicatorController.indicator
        timeIndicator.isVisible = true
        timeIndicator.isEnabled = isRegular()
        timeIndicator.validate()
        timeIndicator.setX(floor(hudHeight.toDouble()).toFloat())
        val timeIndicatorY = floor((hudBaseHeight + topY).toDouble()).toFloat()
        timeIndicator.setY(timeIndicatorY)
        var bottom = timeIndicatorY + timeIndicator.getHeight()
        // The time indicator sits in the left column for LTR and the right column for RTL, so that
        // column's cursor moves below it.
        if (rtl) {
            rightY = (hudBaseHeight + bottom).toInt()
        } else {
            leftY = (hudBaseHeight + bottom).toInt()
        }
        // inspectorBottom only ever grows; the same max pattern repeats for each element below.
        if (bottom > inspectorBottom) {
            inspectorBottom = bottom
        }
        timeIndicator.getX()
        timeIndicator.getWidth()
        // The time bar panel starts one hudHeight gap to the right of the indicator's right edge.
        val rightX = timeIndicator.x + timeIndicator.width + hudHeight
        val indicatorTopY = timeIndicator.y
        val needTimeBarPanel = !isWideLayout()

        // Shown only in the narrow layout. The column cursor takes the max, so it never moves up
        // past content already placed.
        timeBarPanel?.let {
            it.isVisible = needTimeBarPanel
            if (needTimeBarPanel) {
                it.isEnabled = isRegular()
                it.validate()
                it.setX(floor(rightX.toDouble()).toFloat())
                it.setY(indicatorTopY)
                timeIndicator.timeLabel

                // The panel copies the indicator height so both sit on one line starting at indicatorTopY.
                it.height = timeIndicator.getHeight()
                it.setTopLine(indicatorTopY)
                bottom = indicatorTopY + (it.height + hudBaseHeight)
                if (rtl) {
                    rightY = max(rightY, bottom.toInt())
                } else {
                    leftY = max(leftY, bottom.toInt())
                }
                it.getLabel()
                it.getX()
                it.getWidth()
            }
        }

        val panelIndicator = timeBarIndicator.getIndicator()
        // The bar indicator is attached once; later passes only reposition it.
        if (panelIndicator.parent == null) {
            topBarModel.addChild(panelIndicator)
        }

        val panelX = w / 2f
        val infoWidget = inspectorPanel.header
        val x =
            if (topY < infoWidget.getY() + infoWidget.getHeight() + hudBaseHeight) {
                val leftPanelRight =
                    (
                        timeIndicatorController.indicator.getX() + timeIndicatorController.indicator.getWidth() + hudHeight +
                            infoWidget.getX() - hudHeight
                    ) / 2f
                leftPanelRight
            } else {
                panelX
            }
        timeBarIndicator.setPosition(
            floor(x.toDouble()).toFloat(),
            floor(topY.toDouble()).toFloat(),
        )

        actionsContainer.isEnabled = isRegular()

        val needInfoButton = !isWideLayout()

        var infoButton = this.infoButton
        // The info button is created lazily the first time it is needed, and later only hidden,
        // never removed.
        if (needInfoButton && infoButton == null) {
            this.infoButton = createMenuButton(1)
            infoButton = checkNotNull(this.infoButton)
        }
        infoButton?.also { it.isVisible = needInfoButton }

        // Each button is added once and only if it is visible at that moment, so the order of
        // these checks fixes the order inside the container.
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
            actionsContainer.addChild(reportWeatherButton)
        }
        // The hud alert button is needed unless the layout is wide and the hud is visible. Once
        // created, it is inserted at reportWeatherButton's index, ahead of that button.
        val needAlertButton = !(isWideLayout() && hudVisible)

        val hudAlertButton = this.hudAlertButton
        if (needAlertButton && hudAlertButton == null) {
            this.hudAlertButton = AlertButton(host)
        }

        this.hudAlertButton?.also { button ->
            val index = actionsContainer.children.indexOf(reportWeatherButton)
            DisplayUtil.setChildVisible(actionsContainer, button, needAlertButton, index)
        }
        if (radarButton.isVisible && radarButton.parent == null) {
            actionsContainer.addChild(radarButton)
        }
        if (landscapeActionsButton.parent == null) {
            actionsContainer.addChild(landscapeActionsButton)
        }
        if (landscapeButton.isVisible && landscapeButton.parent == null) {
            actionsContainer.addChild(landscapeButton)
        }

        actionsContainer.apply {
            // Actions show only when the container has children, the regime is 0, the view mode is
            // not 2 and the hud is visible. They are placed at the cursor of the column the time
            // indicator is not in.
            val actionsVisible =
                !actionsContainer.children.isEmpty() && regime == 0 && view.getMode() != 2 && hud.isHudVisible()
            isVisible = actionsVisible
            if (actionsVisible) {
                actionsContainer.validate()
                actionsContainer.setX(hudHeight)
                actionsContainer.setY(if (rtl) rightY.toFloat() else leftY.toFloat())
                bottom = actionsContainer.getY() + actionsContainer.getHeight()
                bottom += hudBaseHeight
                if (rtl) {
                    rightY = bottom.toInt()
                } else {
                    leftY = bottom.toInt()
                }
                inspectorBottom = if (bottom > inspectorBottom) bottom else inspectorBottom
            }
        }

        val rightButtonsLeftX = hudHeight
        val liveView = liveButtonController.container
        val liveWidget = liveButtonController.button
        if (liveView.parent == null) {
            topBarModel.addChild(liveView)
        }
        liveView.validate()
        // In LTR the live button sits at the hudHeight margin and hides off the left edge at minus
        // its width minus hudHeight. In RTL it is right-aligned and hides at the width plus 4
        // scaled pixels.
        liveButtonController.setLiveX(
            if (rtl) {
                (width - liveView.width - hudHeight).toInt()
            } else {
                rightButtonsLeftX.toInt()
            },
        )
        liveButtonController.setHiddenX(
            (
                if (rtl) {
                    width + 4 * scale
                } else {
                    -liveWidget.width - hudHeight
                }
            ).toInt(),
        )
        liveButtonController.updateVisibility()
        // The live view always uses leftY, whatever the direction, and liveBottomY starts one gap
        // below it.
        liveView.setY(leftY.toFloat())
        var liveBottomY = (liveView.getY() + (liveView.getHeight() + hudBaseHeight)).toInt()
        val rightColumnY = rightY.toFloat()
        inspectorBottom = if (rightColumnY > inspectorBottom) rightColumnY else inspectorBottom

        leftContainer.apply {
            // While the live button is visible, the left container moves to the right-column
            // cursor; otherwise it goes below the live view.
            val y = if (liveButtonController.isVisible()) rightColumnY else liveBottomY.toFloat()
            if (!children.isEmpty()) {
                validate()
                setX(if (rtl) this@AppTabletScreenController2.width - width - hudHeight else rightButtonsLeftX)
                setY(y)
                getHeight()
            }
        }

        val precipitationContainer = precipitationChanceController.precipitationChanceContainer
        // Precipitation sits on the side opposite the live button at the right-column cursor. In
        // RTL it also pushes liveBottomY down.
        if (precipitationContainer.isVisible) {
            precipitationContainer.isEnabled = isRegular()
            if (precipitationContainer.parent == null) {
                topBarModel.addChild(precipitationContainer)
            }
            precipitationContainer.validate()
            if (rtl) {
                precipitationContainer.setX(hudHeight)
            } else {
                precipitationContainer.setX(width - hudHeight - precipitationContainer.getWidth())
            }
            precipitationContainer.setY(rightColumnY)
            bottom = precipitationContainer.getY() + precipitationContainer.getHeight() + hudBaseHeight
            if (rtl) {
                liveBottomY = bottom.toInt()
            }
            inspectorBottom = if (bottom > inspectorBottom) bottom else inspectorBottom
        }

        // The full-screen alert is active only while the hud is hidden and the alert is minor. Its
        // visibility is read before it is attached, and when shown it is right-aligned below
        // inspectorBottom.
        fullScreenAlertButton.setActive(!hudVisible && fullScreenAlertButton.isMinorAlert())
        val fullScreenPromptButton = this.fullScreenAlertButton
        val isAlertShown = fullScreenPromptButton.isVisible
        DisplayUtil.setChildVisible(topBarModel, fullScreenPromptButton, true)
        if (isAlertShown) {
            fullScreenPromptButton.getLabel()
            fullScreenPromptButton.setX(width - fullScreenPromptButton.width - hudHeight)
            fullScreenPromptButton.setY(inspectorBottom)
            fullScreenPromptButton.getLabel()
            inspectorBottom = fullScreenPromptButton.getY() + fullScreenPromptButton.getHeight()
        }

        val landscapeViewButtonsPanel = landscapeViewButtonsController.container
        val isEditButtonsExpanded = landscapeViewButtonsController.isExpanded
        // While expanded, the edit buttons stack below liveBottomY. The collapsed position puts
        // them just off-screen on the start side.
        if (isEditButtonsExpanded) {
            if (landscapeViewButtonsPanel.parent == null) {
                topBarModel.addChild(landscapeViewButtonsPanel)
            }
            landscapeViewButtonsPanel.validate()

            landscapeViewButtonsController.setExpandedPosition(
                (if (rtl) width - landscapeViewButtonsPanel.width - hudHeight else rightButtonsLeftX).toInt(),
            )
            landscapeViewButtonsController.setCollapsedPosition(
                (if (rtl) width else -landscapeViewButtonsPanel.width).toInt(),
            )
            val landscapeViewButtonsPanelY = liveBottomY.toFloat()
            landscapeViewButtonsPanel.y = landscapeViewButtonsPanelY
            liveBottomY = (landscapeViewButtonsPanelY + landscapeViewButtonsPanel.height + hudBaseHeight).toInt()
            val panelBottom = liveBottomY.toFloat()
            inspectorBottom = if (panelBottom > inspectorBottom) panelBottom else inspectorBottom
        }
        // The info flow is offset one gap below the top stack, independent of the column cursors.
        val scrollOffset = topY + hudBaseHeight
        this.scrollOffset = scrollOffset
        val infoFlowWidget = infoFlowController.widget
        if (infoFlowWidget.parent == null) {
            topBarModel.addChild(infoFlowWidget)
        }
        infoFlowWidget.isVisible = isRegular()
        infoFlowController.setOffset(scrollOffset)
        infoFlowController.widget.getHeight()

        // The debug panel is stacked under the inspector at full width, and debugPanelY then marks
        // where the alarm prompt may begin.
        var debugPanelY = (inspectorPanel.getY() + inspectorPanel.getHeight())
        val debugPanel = debugPanelController.panel
        if (debugPanel != null && debugPanel.isVisible) {
            debugPanel.setX(0f)
            debugPanel.setY(debugPanelY)
            debugPanel.width = width
            debugPanelY = debugPanelY + (debugPanel.getHeight() + hudBaseHeight)
        }

        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
        val nanoMonitor = nanoMonitor
        if (isNanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            // The nano monitor goes below the live column but never above the vertical middle of
            // the screen.
            debugPanelY = max(liveBottomY + hudBaseHeight, h / 2f)
            nanoMonitor.setY(debugPanelY)
        }
        hud.setSize(w, inspectorBottom)

        val overlayState = landscapeNest.getPanelStack().getTop()
        val isOverlayCopyrightBar = manifest.toOverlayCopyrightBar && (overlayState == null || overlayState is LiveButtonPanel)

        copyrightBar.isVisible = UiOptions.toShowCopyrightBar && !AppOptions.isFullscreen() && !AppConfig.isScreenshotMode && !AppConfig.isDemoMode && regime == 0
        copyrightBar.setOverlay(isOverlayCopyrightBar)
        val androidAdLicenseBarHeight = view.getScreenInsets().licenseInset
        val isBottomInsetBarVisible = androidAdLicenseBarHeight != 0 && regime == 0 && !YoModel.licenseManager.isFree()
        DisplayUtil.setChildVisible(this, bottomInsetBar, isBottomInsetBarVisible)
        var bottomInset: Float
        if (isBottomInsetBarVisible) {
            val barAlpha = if (isOverlayCopyrightBar) copyrightBar.backgroundAlpha else 1f
            val insetBar = bottomInsetBar
            insetBar.setX(0f)
            bottomInset = androidAdLicenseBarHeight.toFloat()
            insetBar.setY(h - bottomInset)
            insetBar.setSize(width, bottomInset)
            insetBar.setAlpha(barAlpha)
            insetBar.color = 0
        } else {
            bottomInset = 0f
        }

        copyrightBar.apply {
            if (isVisible) {
                val defaultCopyrightBarHeight = 24 * scale
                // Either height applies, but bottomInset always grows by the 24-pixel default. For
                // example, at scale 2 with a 50-pixel license inset, the bar sits at h - 48 - 50
                // and bottomInset becomes 98.
                height = if (isOverlayCopyrightBar) 60 * scale else defaultCopyrightBarHeight
                if (parent == null) {
                    this@AppTabletScreenController2.addChild(this)
                }
                isEnabled = isRegular()
                width = w
                validate()
                setX(0f)
                setY(floor((h - height - bottomInset).toDouble()).toFloat())
                bottomInset += defaultCopyrightBarHeight
            }
        }

        val bottomReservedHeight = bottomInset + view.getScreenInsets().bottom
        if (alarmPromptController.isActive()) {
            val promptView = alarmPromptController.getView()
            if (promptView.isVisible) {
                if (promptView.parent == null) {
                    addChild(promptView)
                }
                if (promptView.isVisible) {
                    promptView.validate()
                    val promptX = floor((panelX - promptView.width / 2f).toDouble()).toFloat()
                    // The prompt is centred on half the width and placed a quarter of the way down
                    // the free space below debugPanelY, but never higher than debugPanelY plus one
                    // gap. For example, h 1000, reserved 100, debugPanelY 300 and prompt height
                    // 200 give free space 400 and y 400.
                    val freeHeight = h - bottomReservedHeight - debugPanelY - promptView.height
                    val y = freeHeight * 1 / 4f + debugPanelY
                    val minY = debugPanelY + hudBaseHeight
                    promptView.setX(promptX)
                    promptView.setY(floor((if (y <= minY) minY else y).toDouble()).toFloat())
                }
            } else {
                promptView.parent?.removeChild(promptView)
            }
        }

        // The badge shows only in regular window mode and is started the first time it is
        // attached; it sits directly above the reserved area.
        val isLicenseBadgeVisible = AppOptions.getLicenseBadgeOption().isEnabled() && view.getWindow().screenMode == AppWindowBase.ScreenMode.REGULAR
        val licenseBadge = licenseBadge
        if (isLicenseBadgeVisible && licenseBadge.parent == null) {
            addChild(licenseBadge)
            licenseBadge.start()
        }
        licenseBadge.isVisible = isLicenseBadgeVisible
        if (isLicenseBadgeVisible) {
            licenseBadge.validate()
            licenseBadge.setY(height - bottomReservedHeight - licenseBadge.height)
        }
        val bottomContainer = bottomContainer
        val bottomContainerY = h - bottomReservedHeight
        // The bottom container is laid out only when it has children, inset by hudHeight on both
        // sides above the reserved area.
        if (!bottomContainer.children.isEmpty()) {
            bottomContainer.validate()
            bottomContainer.setY(bottomContainerY - (bottomContainer.height + hudBaseHeight))
            bottomContainer.setX(hudHeight)
            bottomContainer.width = w - hudHeight * 2
        }

        val landscapeView = landscapeNest
        val stageHeight = if (regime == 0) h - bottomReservedHeight else h
        landscapeView.setVisibleHeight((h - bottomReservedHeight).toInt())
        landscapeView.setBounds(0f, 0f, w, if (isOverlayCopyrightBar) h else stageHeight)
        landscapeView.setClipRect(Rectangle(0f, 0f, landscapeView.width, landscapeView.height))

        // The dim overlay uses the same height rule as the landscape, without the overlay
        // exception.
        dimOverlay?.setBounds(0f, 0f, w, stageHeight)
    }
}
