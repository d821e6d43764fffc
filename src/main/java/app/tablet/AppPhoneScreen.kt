package app.tablet

import app.pulse.TemperatureIndicator
import device.DeviceInfo
import gfx.ColorTransforms
import header.Header
import appview.AppView
import kotlin.math.floor
import kotlin.math.max
import i18n.Localization
import app.landscape.ui.LiveButtonPanel
import platform.AppConfig
import platform.Threads
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import classic.ClassicInspector
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import alarm.AlarmPromptController
import app.tablet.LandscapeEditButtons
import app.tablet.PrecipitationChanceView
import landscape.LandscapeNest
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Quad
import rs.lib.mp.ui.Control

class AppPhoneScreen(view: AppView) : LandscapeView(view) {

    /**
     * Registered on YoModel.options.onChange. On each change it recomputes the HUD flag, then asks
     * threadController to run a relayout that also resets the snapshot.
     */
    private inner class OptionsListener : EventListener<Any?> {

        override fun onEvent(e: Any?) {
            // detachListeners is posted to the main thread during disposal, so the listener can
            // still fire after dispose; this guard makes those late events do nothing.
            if (isDisposed) return
            scheduleUpdate()

            // A local Runnable that wraps refreshLayout, so threadController.execute can run the
            // relayout.
            class RefreshTask(val screen: AppPhoneScreen) : Runnable {
                override fun run() {
                    screen.refreshLayout()
                }
            }

            threadController.execute(RefreshTask(this@AppPhoneScreen))

        }
    }

    /**
     * One instance is kept so that detachListeners can remove the same reference that
     * attachListeners added.
     */
    private val optionsListener = OptionsListener()
    /**
     * Written only by scheduleUpdate and read by applyHudVisibility. The HUD debug mode is on only
     * when this flag and isRegular() are both true.
     */
    private var hudEnabled = true

    // The phone's names for the parts of LandscapeView and its controllers.
    private var inspectorController: InspectorController
        get() = inspectorFolderController
        set(value) {
            inspectorFolderController = value
        }
    private var liveButton: AlertButton?
        get() = hudAlertButton
        set(value) {
            hudAlertButton = value
        }
    /**
     * Created in doLayout the first time layout version 2 runs without location info. It is kept
     * afterwards and only has its visibility switched.
     */
    private var moreButton: RsButton? = null
    /**
     * Lazy, so the panel is built only when developer mode first makes it visible. It is then
     * added and started once.
     */
    private val debugPanel by lazy { DebugPanel(view) }
    /**
     * Set by refreshLayout. The next doLayout reads it once to reset the horizontal snapshot and
     * then clears it.
     */
    private var dirty = false
    /**
     * Lazy. Its indicator is added to topBar on the first layout and placed at the horizontal
     * center of every layout.
     */
    private val centerWidgetController by lazy { TimeBarIndicator(this) }
    private val backgroundContainer = Quad().apply { name = "backgroundContainer" }
    /**
     * Shown only together with the debug panel, as a tinted strip 82*scale tall over the bottom of
     * the landscape renderer.
     */
    private val inspectorDimmer = Quad().apply { name = "inspectorDimmer" }
    private val bottomBar get() = leftContainer
    private val geoLocationBar get() = bottomContainer
    private val licenseBar get() = bottomInsetBar
    private val adminController get() = testButton
    /**
     * Read from the current screen insets on every access, so each layout adds the current bottom
     * inset to the bottom reserve.
     */
    private val bottomPadding get() = view.getScreenInsets().bottom
    /**
     * Reads back the scrollOffset that updateTopAreaBottom wrote earlier in the same doLayout, so
     * the info flow starts under the top area.
     */
    private val infoFlowY get() = scrollOffset

    /** The options changed: the next layout also resets the snapshot. */
    private fun refreshLayout() {
        // The flag is set before invalidate, so the layout pass this triggers sees it and resets
        // the snapshot.
        dirty = true
        invalidate()
    }

    /** The bottom of the HUD's top area; the info flow and the effects over the sky start there. */
    private fun updateTopAreaBottom(y: Float) {
        scrollOffset = y
    }

    private val AppView.headerModel get() = getModel().getMomentModel()
    private fun Control.setPadding(value: Int) = setPadding(value.toFloat())
    private fun TimeBarIndicator.place(x: Int, y: Float) = setPosition(x.toFloat(), y)
    /**
     * The safe cast yields null when the top panel is not a Control, and doLayout then skips
     * placing it.
     */
    private val LandscapeNest.panel get() = getPanelStack().getTop() as? Control
    private fun Quad.resize(w: Int, h: Int) = setSize(w.toFloat(), h.toFloat())

    /**
     * Runs from a main-thread post made in initializeUi. The screen may already be disposed when
     * the post runs, so in that case nothing is subscribed.
     */
    private fun attachListeners() {
        if (isDisposed) return

        // The HUD flag is computed from the current options before subscribing, so the state is
        // correct even if no change event ever arrives.
        scheduleUpdate()

        YoModel.options.onChange.add(optionsListener)
    }

    private fun detachListeners() {
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * Callers must be on the main thread; the assertion enforces this. The flag is computed at
     * once, but it is applied in a later post that skips a disposed screen.
     */
    private fun scheduleUpdate() {
        Threads.getMainThread().assertThread()
        // The flag is true if any of the four settings holds. For example, a kiosk build keeps it
        // on even when isHudAlwaysOn is false.
        hudEnabled = GeneralOptions.isHudAlwaysOn || AppConfig.isDevBuild || AppConfig.isKiosk || AppConfig.isScreenshotMode
        threadController.post {
            if (isDisposed) return@post
            applyHudVisibility()
        }
    }

    private fun applyHudVisibility() {
        // doLayout also calls this, so a change in isRegular() is applied on the next layout even
        // when no option changed.
        hud.setDebug(hudEnabled && isRegular())
    }

    /**
     * Everything here was created in initializeUi, so it is torn down only when the screen has
     * started. Each resize listener is removed from its container before that container is
     * disposed.
     */
    override fun doBeforeChildrenDispose() {
        if (isStarted) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()

            timeIndicatorController.stop()
            inspectorController.dispose()

            infoFlowController.stop()
            liveButtonController.dispose()

            precipitationChanceController.precipitationChanceContainer.onResize.remove(contentListener)
            precipitationChanceController.dispose()

            landscapeViewButtonsController.dispose()
            actionsContainer.onResize.remove(contentListener)
            landscapeButton.dispose()
            landscapeActionsButton.dispose()
            reportWeatherButton.dispose()
            radarButton.dispose()
            // timeBarPanel exists only if some layout showed it. stageActionListener was attached
            // only for layout version 0, which is why it is removed only if present.
            timeBarPanel?.let {
                if (it.settings.has(stageActionListener)) {
                    it.settings.remove(stageActionListener)
                }
                it.dispose()
            }

            // Unsubscription is posted, so it runs after this method returns. OptionsListener
            // checks isDisposed to cover events that arrive before then.
            Threads.getMainThread().post { detachListeners() }
            // infoButton is created lazily in landscape layouts, so it may be null here. Its click
            // listener is removed and the field cleared.
            infoButton?.let {
                it.onClick.remove(menuClickListener)
                infoButton = null
            }
            // Pairs with the addListener call in initializeUi. The other two resize subscriptions
            // use add and remove instead.
            fullScreenAlertButton.onResize.removeListener(contentListener)
        }

        // Subclass teardown runs before the base class disposes the children.
        super.doBeforeChildrenDispose()
    }

    override fun initializeUi() {
        // The header reads the same moment model that is fetched again below for the inspector and
        // the temperature indicator.
        header = Header(view.headerModel)

        mainPanel = MainPanel()
        bottomBar.also {
            it.name = "bottomBar"
        }
        timeBarContainer = Container()
        alarmPromptController = AlarmPromptController(this)
        // One location model feeds both the ClassicInspector and the TemperatureIndicator, and
        // InspectorController receives the pair.
        val location = view.getModel().getMomentModel()

        val forecastModel = ClassicInspector(location)

        val temperature = TemperatureIndicator(location)

        inspectorController = InspectorController(this, forecastModel, temperature)
        precipitationChanceController = PrecipitationChanceView(this)
        liveButtonController = LiveButtonController(this)

        forecastPanelController = LicenseBadgeController(view)
        timeBarController = TimeInfoController(view)
        timeIndicatorController = TimeIndicatorController(this)
        infoFlowController = InfoFlowController(this)
        // licenseBar is an alias for this field, so doLayout's license strip is this Quad.
        bottomInsetBar = Quad().apply { name = "licenseBar" }

        // The precipitation container, actionsContainer and fullScreenAlertButton all report
        // resizes to contentListener. Disposal removes each of these subscriptions.
        precipitationChanceController.precipitationChanceContainer.onResize.add(contentListener)

        landscapeViewButtonsController = LandscapeEditButtons(this)
        topBar = TopBar()
        // mainPanel, header and topBar are added to hud in this order. Most top-area controls are
        // added later to topBar, some of them lazily in doLayout.
        hud.addChild(mainPanel)
        hud.addChild(header)

        hud.addChild(topBar)

        // The forecast view is linked to the time bar view before either is added to topBar.
        // getOrCreateView gives the same views that doLayout later places.
        forecastPanelController.getOrCreateView().linkTimeBar(timeBarController.getOrCreateView())

        topBar.addChild(forecastPanelController.getOrCreateView())

        topBar.addChild(timeBarController.getOrCreateView())

        topBar.addChild(timeIndicatorController.indicator)

        landscapeButton = LandscapeButton(view)
        reportWeatherButton = WeatherReportButton(view)
        radarButton = RadarButton(view)
        topBar.addChild(actionsContainer)
        actionsContainer.onResize.add(contentListener)
        // Starts hidden. doLayout places the button only when it is visible, and then pushes
        // infoColumnBottomY below it.
        fullScreenAlertButton = AlertButton(view).also {
            it.isVisible = false
            it.setUnknownHidden(true)
            it.onResize.addListener(contentListener)
        }

        landscapeActionsButton = LandscapeActionsButton(view)

        // bottomBar holds landscapePanel. Both bottomBar and geoLocationBar are children of this
        // screen rather than of hud.
        bottomBar.addChild(landscapePanel)
        addChild(bottomBar)
        addChild(geoLocationBar)

        // Applies the saved HUD visibility once at startup.
        hud.setHudVisible(UiOptions.Hud.isVisible())

        // Posted, so option listening starts only after initialization has finished on the main
        // thread.
        Threads.getMainThread().post { attachListeners() }
    }

    /**
     * Runs the base layout first. The rest is done only for a usable size; a NaN or zero width or
     * height is logged at the end instead.
     */
    override fun doLayout() {
        super.doLayout()

        applyHudVisibility()
        val isRtl = Localization.isRtl

        val stage = view.stage
        val session = view.getModel()

        val hudExpanded = hud.isExpanded

        val uiManager = stage.uiManager

        val scale = uiManager.scale
        val manifest = landscape.info?.manifest ?: LandscapeManifest.EMPTY
        val width = width
        val height = height

        if (!width.isNaN() && !height.isNaN() && width != 0f && height != 0f) {
            // budget first holds the top inset, which is used for the background band and the
            // header. It is reset later and reused for the bottom reserve.
            var budget = view.screenInsets.top
            val bottomContainer = landscapeNest
            // landscapeNest is resized to the full screen only while it is attached.
            if (bottomContainer.parent != null) {
                bottomContainer.setSize(width, height)
            }

            val backgroundContainer = backgroundContainer
            // The band is shown only in landscape with a nonzero top inset. It covers the inset
            // strip, and the cursor starts below it.
            val backgroundVisible = !stage.isPortrait && budget != 0f

            DisplayUtil.setChildVisible(hud, backgroundContainer, backgroundVisible)
            // infoPanelY is the running y cursor for the top stack. Each visible panel is placed
            // at its floored value and then advances it by its own height.
            var infoPanelY: Float
            if (backgroundVisible) {
                backgroundContainer.x = 0f
                backgroundContainer.y = 0f
                backgroundContainer.setSize(width, budget)
                infoPanelY = budget
            } else {
                infoPanelY = 0f
            }

            val header = header
            header.setTopInset(budget)
            // The header is shown only in portrait and outside layout version 2.
            val headerVisible = stage.isPortrait && layoutVersion != 2
            header.isVisible = headerVisible

            if (headerVisible) {
                header.x = 0f
                header.y = floor(infoPanelY)
                // The header height is the inset plus 56 dp. For example, inset 24 and scale 2
                // give floor(24 + 112) = 136.
                header.setSize(width, floor(budget + 56.0 * scale).toFloat())
                infoPanelY += header.height
            }

            // The forecast panel is shown in both orientations except in layout version 2.
            val forecastVisible = layoutVersion != 2
            val forecastPanel = forecastPanelController.getOrCreateView()
            forecastPanel.isVisible = forecastVisible
            if (forecastVisible) {
                forecastPanel.isEnabled = isRegular()
                forecastPanelController.getView().setPortrait(stage.isPortrait)
                forecastPanel.width = width

                // validate runs before height is read, so the cursor advances by the panel's
                // current size.
                forecastPanel.validate()
                forecastPanel.x = 0f
                forecastPanel.y = floor(infoPanelY)
                infoPanelY += forecastPanel.height
            }

            // Same condition as the header: portrait and not layout version 2.
            val timeBarVisible = stage.isPortrait && layoutVersion != 2
            val timeBar = timeBarController.getOrCreateView()
            timeBar.isVisible = timeBarVisible

            if (timeBarVisible) {
                timeBar.isEnabled = isRegular()
                timeBar.width = width

                timeBar.validate()
                timeBar.x = 0f
                timeBar.y = floor(infoPanelY)
                infoPanelY += timeBar.height
            }

            // Layout version 2 places the HUD below a square area at the bottom of the screen
            var hudY =
                if (layoutVersion == 2) height - width
                else {
                    // In the other layouts the HUD starts where the top stack ended. For example,
                    // header 136 plus forecast 80 gives 216.
                    infoPanelY
                }

            // hudTopY keeps the HUD top before any full-height snapshot adjustment; it feeds the top
            // offset below.
            val hudTopY = hudY.toInt()

            // hudColumnBottomY tracks the bottom of the left column (right column when RTL swaps roles) plus
            // one hudBaseHeight gap.
            var hudColumnBottomY = (hudBaseHeight + hudY).toInt()
            // Added to topBar once, when it has no parent. The insertion index comes from
            // mainPanel's position in hud's child list.
            val horizontalSnapshot = inspectorController.inspectorView
            if (horizontalSnapshot.parent == null) {
                val index = hud.children.indexOf(mainPanel)
                DisplayUtil.setChildVisible(topBar, horizontalSnapshot, true, index)
            }

            // Only the first layout after an options refresh resets the snapshot. Clearing the
            // flag keeps later layouts from resetting it again.
            if (dirty) horizontalSnapshot.reset()
            dirty = false

            horizontalSnapshot.isVisible = true
            horizontalSnapshot.isEnabled = isRegular()
            // Interactive only when the HUD is collapsed or the stage is portrait, the layout is
            // not version 2, and the snapshot is enabled.
            horizontalSnapshot.isInteractive =
                (!hudExpanded || stage.isPortrait) && layoutVersion != 2 && horizontalSnapshot.isEnabled
            val snapshotTitle = horizontalSnapshot.header
            snapshotTitle.setInteractive(layoutVersion != 2)
            snapshotTitle.invalidate()
            // The detailed temperature is shown only in portrait with an expanded HUD and layout
            // version 0.
            val temperatureVisible = stage.isPortrait && hudExpanded && layoutVersion == 0
            val temperature = inspectorController.temperatureIndicator
            temperature.setDetailed(temperatureVisible)
            temperature.validate()
            horizontalSnapshot.width = width
            // The helper converts hudHeight to Int, dropping any fraction, before setting the
            // padding.
            horizontalSnapshot.setPadding(hudHeight.toInt())
            horizontalSnapshot.validate()
            horizontalSnapshot.x = 0f
            horizontalSnapshot.y = hudBaseHeight + hudY

            val snapshotBottomY = horizontalSnapshot.y + horizontalSnapshot.height
            // An open snapshot moves the column bottom and hudY below it. For example,
            // hudBaseHeight 8, hudY 200 and height 100 put the snapshot at 208 and its bottom at
            // 308, so hudColumnBottomY becomes 316.
            if (horizontalSnapshot.isOpen) {
                hudColumnBottomY = (hudBaseHeight + snapshotBottomY).toInt()
                hudY = snapshotBottomY
            }

            // A tall header adds 150 dp in portrait or 120 dp in landscape. For example, scale 2
            // in portrait adds 300 to hudTopY.
            val top = if (AppConfig.isTallHeader) {
                hudTopY + ((if (stage.isPortrait) 150 else 120) * scale).toInt()
            } else {
                hudTopY
            }

            // The top inset is subtracted, so the offset is measured from below the inset.
            hud.setTopOffset(top - budget)

            // columnBottom starts at the snapshot bottom. columnBottomY keeps that value as a
            // floor for infoPanelBottomY.
            var columnBottom = snapshotBottomY.toInt()
            val columnBottomY = columnBottom.toFloat()
            var infoColumnBottomY: Int
            // In RTL the two column bottoms swap roles: infoColumnBottomY takes the old hudColumnBottomY and
            // hudColumnBottomY becomes the larger of both, so neither column starts above the snapshot.
            if (isRtl) {
                val maxY = max(hudColumnBottomY, (snapshotBottomY + hudBaseHeight).toInt())
                infoColumnBottomY = hudColumnBottomY
                hudColumnBottomY = maxY
            } else {
                // In LTR the info column starts one gap below the snapshot.
                infoColumnBottomY = (snapshotBottomY + hudBaseHeight).toInt()
            }

            val timeIndicator = timeIndicatorController.indicator
            timeIndicator.isVisible = true
            timeIndicator.isEnabled = isRegular()
            timeIndicator.validate()

            // Starts at the hudHeight side margin. An expanded HUD with an open snapshot replaces
            // it with an off-screen x.
            var timeIndicatorX: Float = this.hudHeight
            val timeIndicatorY: Float
            var infoPanelBottomY: Float
            // With the snapshot closed, the indicator sits at the bottom of its column. The
            // negated comparison also replaces a NaN result with columnBottomY, so
            // infoPanelBottomY never ends above the snapshot bottom.
            if (!horizontalSnapshot.isOpen) {
                timeIndicatorY = if (isRtl) infoColumnBottomY.toFloat() else hudColumnBottomY.toFloat()
                columnBottom = (timeIndicator.height + timeIndicatorY).toInt()
                infoPanelBottomY = columnBottom.toFloat()
                if (!(infoPanelBottomY > columnBottomY)) {
                    infoPanelBottomY = columnBottomY
                }
            } else {
                // With the snapshot open, the indicator goes back into the top area just below the
                // cursor, and the snapshot bottom stays the HUD bottom.
                timeIndicatorY = hudBaseHeight + infoPanelY
                infoPanelBottomY = columnBottomY
            }

            if (hudExpanded && horizontalSnapshot.isOpen) {
                // Moved off-screen to the left
                timeIndicatorX = -timeIndicator.width - 30 * scale
            } else if (isRtl) {
                // RTL only raises infoColumnBottomY with max, because it may already be below
                // items placed earlier.
                infoColumnBottomY = max(infoColumnBottomY, (columnBottom + hudBaseHeight).toInt())
            } else {
                // In LTR the left column continues one gap below the time indicator.
                hudColumnBottomY = (columnBottom + hudBaseHeight).toInt()
            }

            // Both coordinates are truncated to whole pixels.
            timeIndicator.x = timeIndicatorX.toInt().toFloat()
            timeIndicator.y = timeIndicatorY.toInt().toFloat()
            timeIndicator.invalidate()

            // The panel is shown in landscape or in layout version 2, and hidden in portrait for
            // other layouts.
            val timeBarPanelVisible = !(layoutVersion != 2 && stage.isPortrait)

            // The panel is created lazily once and kept; later layouts only toggle visibility.
            // Only layout 0 makes it interactive and attaches stageActionListener, which dispose detaches
            // only if present.
            if (timeBarPanelVisible && timeBarPanel == null) {
                timeBarPanel = TimeBarPanel(view).also {
                    it.setPaddingHorizontal(20 * scale)
                    it.isInteractive = (layoutVersion == 0)
                    if (it.isInteractive) {
                        it.settings.addListener(stageActionListener)
                    }
                    topBar.addChild(it)
                }
            }

            // By default the panel sits to the right of the time indicator, one margin away, on
            // the same top line.
            var timeBarPanelX = timeIndicator.x + timeIndicator.width + hudHeight
            var timeBarPanelY = timeIndicator.y

            // Layout version 2 puts the panel under the column at the left margin instead.
            if (layoutVersion == 2) {
                timeBarPanelX = hudHeight
                timeBarPanelY = hudBaseHeight + columnBottom
            }

            val timeBarPanel = timeBarPanel
            if (timeBarPanel != null) {

                timeBarPanel.isVisible = timeBarPanelVisible
                if (timeBarPanelVisible) {
                    timeBarPanel.isEnabled = isRegular()
                    val panel = this.timeBarPanel ?: error("Required value was null.")
                    // In layout version 2 the height is 38 dp. Otherwise it matches the time
                    // indicator so the two align.
                    timeBarPanel.height = if (layoutVersion == 2) 38 * scale else timeIndicator.height
                    val timeBarPanelLabel = panel.label
                    val skin = uiManager.theme ?: error("Required value was null.")
                    var fontStyle = skin.largeFont

                    // Portrait outside layout version 2 uses the large font; every other case uses
                    // the small style.
                    if (!stage.isPortrait || layoutVersion == 2) {
                        fontStyle = skin.smallFontStyle
                    }
                    // The font is reassigned and the label invalidated only when the style
                    // changes, so repeated layouts leave the label alone.
                    if (timeBarPanelLabel.fontStyle != fontStyle) {
                        timeBarPanelLabel.fontStyle = fontStyle
                        panel.invalidateLabel()
                    }

                    timeBarPanel.validate()
                    timeBarPanel.x = floor(timeBarPanelX)
                    timeBarPanel.y = timeBarPanelY
                    panel.setTopLine(timeBarPanelY)
                    // The panel bottom plus a gap raises whichever column holds the panel, which
                    // is the info column in RTL.
                    val timeBarPanelBottomY = timeBarPanelY + (timeBarPanel.height + hudBaseHeight)
                    if (isRtl) {
                        infoColumnBottomY = max(infoColumnBottomY, timeBarPanelBottomY.toInt())
                    } else {
                        hudColumnBottomY = max(hudColumnBottomY, timeBarPanelBottomY.toInt())
                    }

                    if (timeBarPanelBottomY > infoPanelBottomY) {
                        infoPanelBottomY = timeBarPanelBottomY
                    }
                    timeBarPanel.invalidate()
                }
            }

            // Alerts are enabled only when the HUD is collapsed and the button reports a minor
            // alert. Visibility is read after this call.
            fullScreenAlertButton.setAlertEnabled(!hudExpanded && fullScreenAlertButton.isMinorAlert())
            val fullScreenAlertButton = fullScreenAlertButton
            val fullScreenAlertShown = fullScreenAlertButton.isVisible
            // The button is always kept in topBar. It is placed only when it is visible.
            DisplayUtil.setChildVisible(topBar, fullScreenAlertButton, true)

            if (fullScreenAlertShown) {
                fullScreenAlertButton.invalidate()
                // The alert sits at the right edge with a hudHeight margin and pushes
                // infoColumnBottomY down for the items that follow in that column.
                fullScreenAlertButton.x = width - fullScreenAlertButton.width - hudHeight
                fullScreenAlertButton.y = infoColumnBottomY.toFloat()
                infoColumnBottomY =
                    (fullScreenAlertButton.y + fullScreenAlertButton.height + hudBaseHeight).toInt()
            }

            val centerWidget = centerWidgetController.getIndicator()
            if (centerWidget.parent == null) {
                topBar.addChild(centerWidget)
            }
            val centerX = width / 2
            // Placed at the screen center at hudY, which is the snapshot bottom when the snapshot
            // is open.
            centerWidgetController.place(centerX.toInt(), hudY)

            // Shown only in layout version 2 when the location has no info.
            val moreVisible = layoutVersion == 2 && session.getLocation().getInfo() == null

            if (moreVisible && moreButton == null) {
                val button = createMenuButton(2)
                topBar.addChild(button)
                moreButton = button
            }

            val more = moreButton
            if (more != null) {
                more.isVisible = moreVisible

                if (moreVisible) {
                    val x = hudHeight
                    // Placed one gap below the current HUD bottom, floored, and then extends
                    // infoPanelBottomY by its height.
                    val y = floor(infoPanelBottomY.toDouble() + hudBaseHeight).toFloat()

                    more.validate()
                    more.x = floor(x)
                    more.y = y

                    infoPanelBottomY = y + more.height
                    more.invalidate()
                }
            }

            val startX = hudHeight

            val liveView = liveButtonController.container
            if (liveView.parent == null) {
                topBar.addChild(liveView)
            }
            liveView.validate()
            // The shown x is the margin on the start side; the hidden x is 3 dp past the screen
            // edge on that side. For example, width 400, view 100 and scale 2 give a hidden x of
            // 406 in RTL and -106 in LTR.
            liveButtonController.setLiveX(if (isRtl) (width - liveView.width - hudHeight).toInt() else startX.toInt())
            liveButtonController.setHiddenX((if (isRtl) width + 3 * scale else -liveView.width - 3 * scale).toInt())

            // The controller lays itself out only after both x positions are set.
            liveButtonController.layout()

            // Placed at hudColumnBottomY. liveViewBottomY adds the view height and one gap,
            // truncated.
            val liveViewY = hudColumnBottomY.toFloat()
            liveView.y = liveViewY.toInt().toFloat()
            val liveViewBottomY = (liveViewY + (liveView.height + hudBaseHeight)).toInt().toFloat()
            if (liveViewBottomY > infoPanelBottomY) {
                infoPanelBottomY = liveViewBottomY
            }

            val bottomBar = bottomBar

            liveButtonController.updateVisibility()

            val bottomBarBottomY: Float
            // bottomBar is placed only when it has children. Otherwise its bottom falls back to
            // liveViewBottomY, which landscape uses as the top-area bottom.
            if (!bottomBar.children.isEmpty()) {
                bottomBar.validate()
                bottomBar.x = if (isRtl) width - bottomBar.width - hudHeight else startX
                bottomBar.y = liveViewBottomY
                bottomBarBottomY = bottomBar.height + hudBaseHeight + liveViewBottomY
            } else {
                bottomBarBottomY = liveViewBottomY
            }

            actionsContainer.isEnabled = isRegular()
            // The admin control is added once to the actions, only in dev builds that are not
            // kiosk builds.
            if (AppConfig.isDevBuild && !AppConfig.isKiosk) {
                val adminController = adminController
                if (adminController.parent == null) {
                    actionsContainer.addChild(adminController)
                }
            }

            // The alert button exists only in landscape, at landscapeButton's position in the
            // actions container, and is hidden when portrait.
            val showLiveButton = !stage.isPortrait
            val liveButton = liveButton

            if (showLiveButton && liveButton == null) this.liveButton = AlertButton(view)

            if (liveButton != null) {
                val liveButtonIndex =
                    actionsContainer.children.indexOf(landscapeButton)
                DisplayUtil.setChildVisible(actionsContainer, liveButton, showLiveButton, liveButtonIndex)
            }

            val landscapeButton = landscapeButton
            if (landscapeButton.parent == null) {
                actionsContainer.addChild(landscapeButton)
            }
            val landscapeActionsButton = landscapeActionsButton
            if (landscapeActionsButton.parent == null) {
                actionsContainer.addChild(landscapeActionsButton)
            }

            val reportWeatherButton = reportWeatherButton
            // Report and radar buttons are added only while visible. This code never removes them.
            if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
                actionsContainer.addChild(reportWeatherButton)
            }

            val radarButtonAction = radarButton
            if (radarButtonAction.isVisible && radarButtonAction.parent == null) {
                actionsContainer.addChild(radarButtonAction)
            }

            val infoButtonVisible = !stage.isPortrait
            var infoButton = infoButton
            // Created on the first landscape layout and kept. Later layouts only switch its
            // visibility.
            if (infoButtonVisible && infoButton == null) {
                this.infoButton = createMenuButton(2)
                infoButton = this.infoButton ?: error("Required value was null.")
            }
            if (infoButton != null) {
                infoButton.isVisible = infoButtonVisible
            }

            // The actions are shown only when they have children, the layout is version 0 and the
            // view mode is not 2.
            val actionsVisible = !actionsContainer.children.isEmpty() && layoutVersion == 0 && view.getMode() != 2
            actionsContainer.isVisible = actionsVisible
            if (actionsVisible) {
                actionsContainer.validate()
                // The actions sit at the end margin, on the left in RTL. Only an expanded HUD
                // pushes the info column below them.
                actionsContainer.x = if (isRtl) hudHeight else width - actionsContainer.width - hudHeight
                val actionsY = infoColumnBottomY.toFloat()
                actionsContainer.y = actionsY
                if (hud.isExpanded) {
                    infoColumnBottomY = (actionsY + actionsContainer.height + hudBaseHeight).toInt()
                    if (infoColumnBottomY > infoPanelBottomY) infoPanelBottomY = infoColumnBottomY.toFloat()
                }
            }

            val nestPanel = landscapeNest.panel
            if (nestPanel != null && nestPanel.isVisible) {
                // The top nest panel spans the full width at infoColumnBottomY and pushes that
                // column down by its height plus a gap.
                nestPanel.x = 0f
                nestPanel.y = infoColumnBottomY.toFloat()
                nestPanel.width = width
                infoColumnBottomY += (nestPanel.height + hudBaseHeight).toInt()
                if (infoColumnBottomY > infoPanelBottomY) infoPanelBottomY = infoColumnBottomY.toFloat()
            }

            val precipitationContainer = precipitationChanceController.precipitationChanceContainer
            if (precipitationContainer.isVisible) {
                precipitationContainer.isEnabled = isRegular()
                if (precipitationContainer.parent == null) {
                    topBar.addChild(precipitationContainer)
                }

                precipitationContainer.validate()
                // The precipitation container sits in the info column: at the start margin in RTL,
                // otherwise right-aligned with a hudHeight margin.
                precipitationContainer.x =
                    if (isRtl) startX.toInt().toFloat() else (width - precipitationContainer.width - hudHeight).toInt().toFloat()
                val precipitationY = infoColumnBottomY.toFloat()
                precipitationContainer.y = precipitationY
                infoColumnBottomY = (precipitationY + precipitationContainer.height + hudBaseHeight).toInt()
                if (infoColumnBottomY > infoPanelBottomY) infoPanelBottomY = infoColumnBottomY.toFloat()
            }

            val smartGeocodeContainer = landscapeViewButtonsController.container

            // The expanded and collapsed x positions are computed only while the container is
            // expanded; the collapsed one is just off-screen. Its bottom raises infoPanelBottomY
            // but not infoColumnBottomY.
            if (landscapeViewButtonsController.isExpanded) {
                if (smartGeocodeContainer.parent == null) {
                    topBar.addChild(smartGeocodeContainer)
                }
                smartGeocodeContainer.validate()
                landscapeViewButtonsController.setExpandedPosition((if (!isRtl) width - smartGeocodeContainer.width - hudHeight else startX).toInt())
                landscapeViewButtonsController.setCollapsedPosition((if (isRtl) -smartGeocodeContainer.width else width).toInt())
                val smartGeocodeY = infoColumnBottomY.toFloat()
                smartGeocodeContainer.y = smartGeocodeY
                val smartGeocodeBottomY = (smartGeocodeY + smartGeocodeContainer.height + hudBaseHeight).toInt().toFloat()
                if (smartGeocodeBottomY > infoPanelBottomY) infoPanelBottomY = smartGeocodeBottomY
            }

            // In landscape the top area ends below bottomBar. In portrait it ends at the full HUD
            // bottom.
            if (!stage.isPortrait) {
                updateTopAreaBottom(bottomBarBottomY)
            }

            if (stage.isPortrait) {
                updateTopAreaBottom(infoPanelBottomY)
            }

            val infoFlowY = infoFlowY
            val monitorBar = infoFlowController.widget
            if (monitorBar.parent == null) {
                topBar.addChild(monitorBar)
            }
            monitorBar.isVisible = isRegular()
            // The info flow starts at the scrollOffset set just above. monitorBarBottomY is where
            // space below the HUD begins.
            infoFlowController.setOffset(infoFlowY)
            var monitorBarBottomY = infoFlowY + infoFlowController.widget.height

            val nanoVisible = DebugOptions.isNanoMonitorVisible()

            val nanoMonitor = nanoMonitor
            if (nanoVisible && nanoMonitor.parent == null) {
                addChild(nanoMonitor)
            }
            nanoMonitor.isVisible = nanoVisible
            if (nanoVisible) {
                nanoMonitor.validate()
                // The nano monitor sits at the larger of the live view bottom plus a gap and
                // mid-screen. For example, height 800 with a live bottom of 300 and a gap of 8
                // gives 400.
                monitorBarBottomY = max(liveViewBottomY + hudBaseHeight, height / 2f)
                nanoMonitor.y = monitorBarBottomY
            }

            // The HUD is sized to the lowest bottom any placed item reached.
            hud.setSize(width, infoPanelBottomY)

            val activeLayer = landscapeNest.getPanelStack().getTop()
            val toOverlayCopyright =
                manifest.toOverlayCopyrightBar && (activeLayer == null || activeLayer is LiveButtonPanel)
            val copyrightVisible =
                stage.isPortrait && UiOptions.toShowCopyrightBar && !GeneralOptions.isChromeless && !AppConfig.isKiosk && !AppConfig.isScreenshotMode && layoutVersion == 0
            copyrightBar.isVisible = copyrightVisible
            copyrightBar.setOverlay(toOverlayCopyright)
            val licenseBarBudget = view.screenInsets.licenseInset
            val licenseBarVisible =
                licenseBarBudget != 0 && layoutVersion == 0 && !YoModel.licenseManager.isFree()
            DisplayUtil.setChildVisible(this, licenseBar, licenseBarVisible)
            budget = 0f
            if (licenseBarVisible) {
                val alpha = if (toOverlayCopyright) copyrightBar.backgroundAlpha else 1f
                val licenseBar = licenseBar
                licenseBar.x = 0f
                budget = licenseBarBudget.toFloat()
                licenseBar.y = height - budget
                licenseBar.setSize(width, budget)
                licenseBar.alpha = alpha
                licenseBar.setColor(0)
            }

            if (copyrightBar.isVisible) {
                val copyrightHeight = 20 * scale
                // The overlay bar is 60 dp tall, but budget always grows by 20 dp. For example,
                // scale 2 gives a 120 bar and a 40 reserve.
                copyrightBar.height = if (toOverlayCopyright) 60 * scale else copyrightHeight
                if (copyrightBar.parent == null) {
                    addChild(copyrightBar)
                }
                copyrightBar.isEnabled = isRegular()
                copyrightBar.width = width
                copyrightBar.validate()
                copyrightBar.x = 0f
                // Placed above the license strip, whose height budget holds at this point.
                copyrightBar.y = floor(height - copyrightBar.height - budget)
                budget += copyrightHeight
            }
            budget += bottomPadding

            val inspectorFolderController = alarmPromptController
            if (inspectorFolderController.isActive()) {
                val inspectorFolder = inspectorFolderController.getView()
                if (inspectorFolder.isVisible) {
                    if (inspectorFolder.parent == null) {
                        addChild(inspectorFolder)
                    }
                    if (inspectorFolder.isVisible) {
                        inspectorFolder.validate()
                        val center = (centerX - inspectorFolder.width / 2).toInt().toFloat()
                        // For example, height 800, budget 60, monitor bottom 300 and folder height
                        // 100 give a variance of 340, a middle of 385 and a minimum of 308, so y
                        // is 385.
                        val variance = height - budget - monitorBarBottomY - inspectorFolder.height
                        // A quarter of the free space below the monitor bar
                        val middle = variance * 1 / 4 + monitorBarBottomY

                        val bottom = monitorBarBottomY + hudBaseHeight
                        val bonus = if (middle <= bottom) bottom else middle
                        inspectorFolder.x = center
                        inspectorFolder.y = bonus.toInt().toFloat()
                    }
                } else {
                    // The prompt view is detached while it is hidden, and added again when it
                    // shows.
                    inspectorFolder.parent?.removeChild(inspectorFolder)
                }
            }

            // y is the top of the bottom reserve. The debug panel and the geolocation bar are
            // placed above it.
            val y = 0f + height - budget
            val notPortrait = !stage.isPortrait
            // The only case that disallows the panel is a tablet in landscape.
            val panelAllowed =
                !DeviceInfo.isTablet() || !notPortrait
            val debugPanelVisible =
                panelAllowed && GeneralOptions.developerMode.isEnabled && isRegular()

            val debugPanel = debugPanel
            if (debugPanelVisible && debugPanel.parent == null) {
                addChild(debugPanel)
                this.debugPanel.start()
            }
            debugPanel.isVisible = debugPanelVisible
            if (debugPanelVisible) {
                debugPanel.validate()
                debugPanel.y = y - debugPanel.height
            }

            val geoLocationBar = geoLocationBar
            if (!geoLocationBar.children.isEmpty()) {
                geoLocationBar.validate()
                // One gap above the reserve, inset by hudHeight on both sides.
                geoLocationBar.y = y - (geoLocationBar.height + hudBaseHeight)
                geoLocationBar.x = hudHeight
                geoLocationBar.width = width - hudHeight * 2f
            }

            val mapPanelFolderControllerWidth = if (stage.isPortrait) 260 * scale else 0f

            val mapComponentsRenderer = landscapeController.nest
            val rendererWidth = this.width - 0
            val rendererHeight =
                height.toInt() - 2f * 0

            val mapComponentsRendererHeight = if (layoutVersion == 0) rendererHeight - budget else rendererHeight

            val mapComponentsRendererX = 0f + 0
            mapComponentsRenderer.setBounds(
                mapComponentsRendererX, mapComponentsRendererX, rendererWidth,
                if (toOverlayCopyright) height else mapComponentsRendererHeight
            )
            // The clip rectangle matches the renderer bounds just set, in its local coordinates.
            mapComponentsRenderer.setClipRect(Rectangle(0f, 0f, mapComponentsRenderer.width, mapComponentsRenderer.height))
            threadController.queue().flush()

            val gameController = game
            gameController?.let {
                it.setBounds(0f, 0f, rendererWidth, mapComponentsRendererHeight)
            }

            val inspectorDimmer = inspectorDimmer
            // The dimmer appears and disappears with the debug panel.
            DisplayUtil.setChildVisible(this, inspectorDimmer, debugPanelVisible)
            if (debugPanelVisible) {
                val inspectorBarHeight = scale * 82f
                ColorTransforms.setTint(inspectorDimmer.requestColorTransform(), 0, 1f)
                inspectorDimmer.applyColorTransform()
                inspectorDimmer.resize(width.toInt(), inspectorBarHeight.toInt())

                inspectorDimmer.x = 0f
                // Placed at the renderer's bottom edge, so the dimmed strip covers its lowest 82
                // dp.
                inspectorDimmer.y = mapComponentsRenderer.y + mapComponentsRenderer.height - inspectorBarHeight
            }
            return
        }

        // Reached only when the size guard fails. The layout is then skipped and the size is
        // logged.
        severe("AppPhoneScreen.doLayout(), width=$width, height=$height")
    }
}
