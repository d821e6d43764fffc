/*
 * Builds and lays out a landscape screen's HUD, stacking a forecast panel, an inspector folder,
 * the landscape panel, a horizontal row of round buttons, a time indicator, a time bar and a radar
 * button from the top down. initializeUi creates the helper setups and buttons and adds them to
 * hud in z-order. layoutChildren then places them on each pass with a running y, and records shown
 * and hidden positions for the button row that applyAlpha interpolates between. Panes switches
 * between a menu pane and a landscape-only pane through applyAlpha, and dispatchKeyEvent walks
 * focus across the visible buttons. Options changes reach refreshOptions through a listener that
 * is added on the main thread after setup and removed at disposal.
 */
package app.tablet

import layout.HorizontalLayout
import appview.AppView
import assets.UiAssets
import android.view.KeyEvent
import input.GlKeyEvent
import kotlin.collections.HashMap
import kotlin.math.floor
import kotlin.math.max
import platform.AppConfig
import platform.Threads
import rs.lib.mp.gl.ui.RsButton
import i18n.Localization
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.LayoutContainer
import app.pulse.TemperatureIndicator
import math.Vector2
import device.DeviceInfo
import classic.ClassicInspector
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

class AppTabletScreenController(view: AppView) : LandscapeView(view) {
    /**
     * Set in initializeUi to the larger of hudHeight and 2.5% of the display size, truncated to
     * Int. For example, density 2 and a 1920x1080 display give hudHeight 16, sideMargin 48 and
     * topMargin 27.
     */
    private var sideMargin = 0
    private var topMargin = 0
    private lateinit var tvButtons: Container
    /**
     * These four positions are written by layoutChildren and read by applyAlpha; until the first
     * layout they are all 0.
     */
    private var buttonsShownX = 0f
    private var buttonsHiddenX = 0f
    private var buttonsShownY = 0f
    private var buttonsHiddenY = 0f
    /**
     * Only created when AppConfig.isDebug is set; stays null otherwise.
     */
    private var eggButton: RsButton? = null
    private var locationButton: LocationButton? = null
    /**
     * Holds 2.5% of the display width and height; data[1] is also the bottom gap under the event
     * box.
     */
    private val padding: Vector2 = Vector2(0f, 0f)
    private lateinit var forecastSetup: ForecastSetup
    private lateinit var inspectorSetup: TimeBarSetup
    private lateinit var radarSetup: RadarSetup
    private lateinit var landscapeButtonDispatcher: LandscapeSetup
    private lateinit var landscapeNestPanel: LandscapeNestPanel
    private var locationSelectorView: LocationSelector? = null
    private val panes = Panes()
    /**
     * Kept in a val so the same reference can be removed from onSelect in doBeforeChildrenDispose.
     */
    private val locationSelectorListener: (RsButton) -> Unit = {
        Threads.getMainThread().execute { view.getController().openLocation(YoModel.locationManager.getSelectedId()) }
    }

    private fun getLocationSelector() = locationSelectorView

    private fun setLocationSelectorView(value: LocationSelector?) {
        locationSelectorView = value
    }

    private fun getLocationSelectorListener() = locationSelectorListener

    private fun getLandscapeNestPanel() = landscapeNestPanel

    private fun getLandscapeButtonDispatcher() = landscapeButtonDispatcher

    private fun setLandscapeButtonDispatcher(value: LandscapeSetup) {
        landscapeButtonDispatcher = value
    }

    private fun getOptionsListenerReference() = optionsListener

    private fun getButtonStyle() = "round-button"

    private fun getEventBox() = eventBox

    /** The HUD follows the options (shown or hidden). */
    private fun refreshOptions() {
        hud.setHudVisible(UiOptions.Hud.isVisible())
        invalidate()
    }

    /** The location chooser, shown while the location is unknown. */
    fun getLocationPanel() = locationSelectorView

    fun getLocationButton() = locationButton

    /** The focused HUD button, if any. */
    fun getFocusTarget(): RsButton? = getPlaceholder() as? RsButton

    /** The first shown button of the row, where the focus starts. */
    fun getFirstItem(): RsButton = tvButtons.getChildren().first { it.isVisible() } as RsButton

    /** Here the content is the screen's two panes. */
    override fun getContent(): Panes = panes

    /**
     * TV keys reach the HUD first: left and right move the focus along the button row and a
     * confirm key taps the focused button; other keys go to the stage's key listeners. Returns
     * whether the key was used.
     */
    fun dispatchKeyEvent(e: GlKeyEvent, timeMs: Long): Boolean {
        // Only visible children take part, so i is a position among visible items; it is -1 when
        // none is focused, and then every key falls through to the stage.
        val items = tvButtons.getChildren().filter { it.isVisible() }.map { it as RsButton }
        val i = items.indexOfFirst { it.isFocused() }
        if (e.getAction() == KeyEvent.ACTION_DOWN && i >= 0) {
            when (e.getKeyCode()) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // At either end getOrNull yields null and the key is still consumed: with four
                    // items and focus on index 3, RIGHT asks for index 4, gets null and returns
                    // true with focus unchanged.
                    val next = items.getOrNull(i + if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1) ?: return true
                    items[i].setFocused(false)
                    next.setFocused(true)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // The button itself is the event payload, which the click handlers below cast
                    // back to RsButton.
                    items[i].onClick.dispatch(items[i])
                    return true
                }
            }
        }
        return requireStage().dispatchKeyEvent(e, timeMs)
    }

    /** The TV screen's two panes: 0 the menu (the HUD buttons, focused), 1 the landscape alone. */
    inner class Panes : Container() {
        /**
         * Starts at 1, the landscape pane, matching the row being laid out at its hidden or shown
         * X independently of this index.
         */
        private var index = 1

        fun getPaneSwitcher() = this

        fun getPaneIndex() = index

        fun getProgress() = 0f

        /**
         * No range check: any index other than 0 sets alpha 0. When switching to 0 with no focused
         * button, focus goes to the first visible one, and getFirstItem throws if no child is
         * visible.
         */
        fun switchTo(index: Int) {
            this.index = index
            applyAlpha(if (index == 0) 1f else 0f)
            if (index == 0 && getFocusTarget() == null) getFirstItem().setFocused(true)
        }
    }

    /**
     * Hands the refresh to the thread controller's executor, so refreshOptions never runs inside
     * the change dispatch; the same reference is attached both to YoModel.options and to the
     * landscape bar's onChange.
     */
    private val optionsListener: EventListener<Any?> = EventListener { e: Any? ->
        val host = this
        getThreadController().execute { host.refreshOptions() }
    }
    private val reloadListener = ReloadClickHandler(view)
    private val settingsListener = SettingsClickHandler(view)
    private val menuListener = MenuClickHandler(view)
    private val eggListener: EventListener<Any?> = EventListener { e: Any? ->
        Threads.getMainThread().execute {
            val controller = view.getController()
            controller.getActionController().openEgg()
        }
    }
    private val landscapeListener = LandscapeClickHandler(view)
    /**
     * The check for isDisposed is needed because the posted task may run after the screen was torn
     * down. When the location has no info yet, the click does nothing.
     */
    private val locationListener: EventListener<Any?> = EventListener { e: Any? ->
        Threads.getMainThread().execute {
            if (isDisposed()) return@execute
            val locationInfo = view.getModel().getLocation().getInfo() ?: return@execute
            val id = locationInfo.id
            view.getController().openLocation(id)
        }
    }

    /**
     * Each listener is detached before its owner is disposed, and the bar's listener is detached
     * before the dispatcher that owns the bar. Removal from YoModel.options is posted to the main
     * thread, like its addition in initializeUi; super runs last.
     */
    override fun doBeforeChildrenDispose() {
        val locationSelector = getLocationSelector()
        if (locationSelector != null) {
            locationSelector.onSelect.remove(getLocationSelectorListener())
            locationSelector.dispose()
            setLocationSelectorView(null)
        }

        locationButton?.onClick?.remove(locationListener)
        forecastSetup.dispose()
        inspectorSetup.dispose()
        timeIndicatorController.stop()
        getLandscapeNestPanel().dispose()
        radarSetup.dispose()

        getLandscapeButtonDispatcher().getBar().onChange.remove(getOptionsListenerReference())
        getLandscapeButtonDispatcher().dispose()
        Threads.getMainThread().execute {
            removeOptionsListener()
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * alpha is expected in 0..1: 0 puts the row at buttonsHiddenX and the indicator at
     * buttonsHiddenY, 1 puts them at the shown values. With hiddenX -300, shownX 48 and alpha 0.5,
     * x = -300 + 348 * 0.5 = -126.
     */
    fun applyAlpha(alpha: Float) {
        tvButtons.alpha = alpha
        tvButtons.setX(buttonsHiddenX + (buttonsShownX - buttonsHiddenX) * alpha)
        timeIndicatorController.indicator.setY(buttonsHiddenY + (buttonsShownY - buttonsHiddenY) * alpha)
    }

    override fun initializeUi() {
        val stage = requireStage()
        hud.setPanelVisible(true)
        val density = stage.getMetrics().getDensity()
        val padding = padding
        padding.data[0] = DeviceInfo.displayWidth * 0.025f
        padding.data[1] = DeviceInfo.displayHeight * 0.025f
        // hudBaseHeight is the row gap and the unit for later spacing; density 2 gives 16 px.
        val baseHeight = 8 * density
        hudBaseHeight = baseHeight
        hudHeight = baseHeight
        sideMargin = kotlin.math.max(hudHeight, padding.data[0]).toInt()
        topMargin = kotlin.math.max(hudHeight, padding.data[1]).toInt()

        inspectorSetup = TimeBarSetup(view)
        forecastSetup = ForecastSetup(this)

        // The moment model is shared by the radar inspector and the temperature indicator passed
        // to LandscapeSetup.
        val folder = view.getModel().getMomentModel()
        val radarButton = ClassicInspector(folder)
        radarButton.tabletMode = true
        radarButton.setInteractive(true)

        val temperatureIndicator = TemperatureIndicator(folder)

        // Must be set before the onChange registration further down, which reads it through the
        // lateinit getter.
        setLandscapeButtonDispatcher(
            LandscapeSetup(this, radarButton, temperatureIndicator)
        )

        precipitationChanceController = PrecipitationChanceView(this)
        liveButtonController = LiveButtonController(this)
        landscapeViewButtonsController = LandscapeEditButtons(this)
        forecastPanelController = LicenseBadgeController(view)
        timeBarController = TimeInfoController(view)
        // Must exist before its indicator is added to hud near the end of this method.
        timeIndicatorController = TimeIndicatorController(this)
        infoFlowController = InfoFlowController(this)
        landscapeNestPanel = LandscapeNestPanel(this)
        this.radarButton = RadarButton(view)
        radarSetup = RadarSetup(this.radarButton)

        getLandscapeButtonDispatcher().getBar().onChange.add(getOptionsListenerReference())

        timeBarContainer = Container()

        // do hud layout
        hud.addChild(timeBarContainer)
        hud.addChild(inspectorSetup.getFolder())

        val mainPanel = MainPanel()
        this.mainPanel = mainPanel

        // Links the forecast panel to the inspector folder added just above.
        forecastSetup.getPanel().setLinkedView(inspectorSetup.getFolder())
        hud.addChild(forecastSetup.getPanel())

        val secondaryPanel = forecastSetup.getSecondaryPanel()
        secondaryPanel.setCompact(true)
        secondaryPanel.spacingX = (10 * density).toInt()
        secondaryPanel.spacingY = 0
        secondaryPanel.setDetailsVisible(false)

        val buttonSize = hudBaseHeight
        val tvButtonsLayoutSettings = HorizontalLayout()
        // The gap between buttons equals hudBaseHeight, e.g. 16 px at density 2.
        tvButtonsLayoutSettings.setGap(buttonSize)
        tvButtonsLayoutSettings.setAlignment(2)
        tvButtons = LayoutContainer(tvButtonsLayoutSettings)
        hud.addChild(tvButtons)

        val icons = UiAssets.getInstance().getIcons()

        // In mode 2 the whole row is hidden, and each button is also hidden one by one below.
        tvButtons.setVisible(view.getMode() != 2)

        landscapeButton = LandscapeButton(view)
        val landscapeButton = this.landscapeButton
        tvButtons.addChild(landscapeButton)
        if (view.getMode() == 2) landscapeButton.setVisible(false)
        landscapeButton.onClick.add(landscapeListener)

        val reloadButton = RsButton()
        reloadButton.setStyleName("round-button")
        reloadButton.initialize()
        reloadButton.setIcon(Sprite(icons.getTexture("reload")))
        reloadButton.setButtonStyle(getButtonStyle())
        tvButtons.addChild(reloadButton)
        if (view.getMode() == 2) reloadButton.setVisible(false)
        reloadButton.onClick.add(reloadListener)

        val settingsButton = RsButton()
        settingsButton.setStyleName("round-button")
        settingsButton.initialize()
        settingsButton.setIcon(Sprite(icons.getTexture("tv-settings")))
        settingsButton.setButtonStyle(getButtonStyle())
        tvButtons.addChild(settingsButton)
        if (view.getMode() == 2) settingsButton.setVisible(false)
        settingsButton.onClick.add(settingsListener)

        // Shared height for the location selector and the location button; density 2 gives 106 px.
        val buttonSizePx = 53 * density
        val locationSelector = LocationSelector(view)
        locationSelector.setHeight(buttonSizePx)
        // In mode 2 the selector stays in the row but takes no input.
        locationSelector.setInteractive(view.getMode() != 2)
        locationSelector.setMinWidth(100 * density)
        locationSelector.onSelect.add(getLocationSelectorListener())
        tvButtons.addChild(locationSelector)
        setLocationSelectorView(locationSelector)

        val locationButton = LocationButton(view)
        this.locationButton = locationButton
        locationButton.setHeight(buttonSizePx)
        locationButton.setPaddingHorizontal(16 * density)
        locationButton.onClick.add(locationListener)
        this.locationButton = locationButton
        tvButtons.addChild(locationButton)
        // The egg and menu buttons are only added in debug builds, so the row's length and focus
        // order differ between builds.
        if (AppConfig.isDebug) {
            val eggButton = RsButton()
            eggButton.setStyleName("round-button")
            eggButton.initialize()
            eggButton.setIcon(Sprite(icons.getTexture("egg")))
            eggButton.setButtonStyle(getButtonStyle())
            tvButtons.addChild(eggButton)
            if (view.getMode() == 2) eggButton.setVisible(false)
            eggButton.onClick.add(eggListener)
            this.eggButton = eggButton

            val menuButton = RsButton()
            menuButton.setStyleName("round-button")
            menuButton.initialize()
            menuButton.setIcon(Sprite(icons.getTexture("ic_more_vert_white_24dp")))
            menuButton.setButtonStyle(getButtonStyle())
            tvButtons.addChild(menuButton)
            if (view.getMode() == 2) menuButton.setVisible(false)
            menuButton.onClick.add(menuListener)
        }

        hud.addChild(timeIndicatorController.indicator)
        // The double negation leaves the HUD visibility equal to UiOptions.Hud.isVisible().
        val hudSetVisible = !UiOptions.Hud.isVisible()
        hud.setHudVisible(!hudSetVisible)

        // Posted rather than run inline, so the options listener is registered only after
        // initializeUi has returned.
        Threads.getMainThread().execute {
            addOptionsListener()
        }
    }

    /**
     * Returns the first focused RsButton in the button group, or null. The location selector
     * and other non-RsButton children are never returned.
     */
    override fun getPlaceholder(): DisplayObject? {
            for (child in tvButtons.getChildren()) {
                if (child is RsButton) {
                    if (child.isFocused()) return child
                }
            }
            return null
        }

    /**
     * Each element is placed below the previous one by advancing y, while bottom tracks the lowest
     * edge, which finally sizes hud.
     */
    override fun layoutChildren() {
        super.layoutChildren()

        val stage = getStage() ?: throw IllegalStateException("Required value was null.")
        val isRtl = Localization.isRtl
        val density = stage.getMetrics().getDensity()
        val hudVisible = UiOptions.Hud.isVisible()
        val w = getWidth()
        val h = getHeight()
        // A zero width or height logs and returns before anything is positioned, leaving the
        // previous layout in place.
        if (w == 0f || h == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h)
            return
        }
        var y = topMargin.toFloat()
        val densityDouble = density.toDouble()

        // forecast panel
        val forecastPanel = forecastSetup.getPanel()
        forecastPanel.setVisible(true)
        forecastPanel.setScrollable(false)
        // The panel height is floor(80 * density), e.g. 120 at density 1.5; the cell width below
        // is floor(124 * density), i.e. 186.
        forecastPanel.setHeight(floor(80 * densityDouble).toInt().toFloat())
        forecastPanel.setWidth(w - sideMargin * 2)
        forecastPanel.setCellWidth(floor((114 * density + 10 * density).toDouble()).toFloat())
        forecastPanel.validate()
        forecastPanel.setX(sideMargin.toFloat())
        forecastPanel.setY(floor(y.toDouble()).toFloat())
        y += forecastPanel.getHeight()

        // inspector folder
        val inspector = inspectorSetup.getInspector()
        inspector.setVisible(true)
        // The inset also offsets the info flow below the buttons.
        val inset = 20 * density
        inspector.setLeftInset(sideMargin.toFloat() + inset)
        inspector.setWidth(w - sideMargin * 2)
        inspector.validate()
        inspector.setX(sideMargin.toFloat())
        inspector.setY(floor(y.toDouble()).toFloat())
        y += inspector.getHeight()
        hud.setTopOffset(y)

        // hud Y
        var hudY = 0f
        if (!hudVisible) {
            // A hidden HUD is shifted up by its whole stack height plus half a density unit: y 300
            // at density 2 gives floor(-301) = -301, lowered a further 400 * density when
            // hideHudOffscreen is set.
            hudY = floor(-y - 0.5 * densityDouble).toFloat()
            if (AppConfig.hideHudOffscreen) {
                val monitorHeight = 400 * density
                hudY -= monitorHeight
            }
        }
        setHudY(hudY)

        // landscape panel
        val landscapePanel = getLandscapeNestPanel().getPanel()
        // Inserted only on the first layout, at timeBarContainer's current index, which places it
        // under that container.
        if (landscapePanel.parent == null) {
            val hudIndex = hud.getChildren().indexOf(timeBarContainer)
            DisplayUtil.setChildVisible(hud, landscapePanel, true, hudIndex)
        }
        landscapePanel.setVisible(true)

        // The time line label is shown only when the HUD is visible but the inspector is hidden.
        val hidden = hudVisible && !UiOptions.Hud.inspector.isVisible()
        getLandscapeNestPanel().getTimeLine().setLabelVisible(hidden)
        landscapePanel.setWidth(w)
        landscapePanel.setSideMargin(sideMargin)
        landscapePanel.validate()
        landscapePanel.setX(0f)
        landscapePanel.setY(y + hudHeight)
        // y advances by hudHeight only, so the button row below starts at the same Y as the
        // landscape panel.
        y = floor((y + hudHeight).toDouble()).toFloat()

        buttonsShownX = sideMargin.toFloat()
        val buttonGroup = tvButtons as LayoutContainer
        buttonGroup.validate()
        // The negative row width puts the row fully off the left edge when hidden; a 400 px row
        // gives -400.
        buttonsHiddenX = -DisplayUtil.getWidth(buttonGroup)
        buttonGroup.setX(floor((if (hudVisible) buttonsShownX else buttonsHiddenX).toDouble()).toFloat())
        buttonGroup.setY(y)
        // When the HUD is hidden this is just hudHeight, which infoY below builds on.
        val buttonsBottom = if (hudVisible) buttonGroup.getY() + buttonGroup.getHeight() + hudHeight else hudHeight
        // applyAlpha moves the time indicator between the row's top (hidden) and one hudHeight
        // below the row (shown).
        buttonsHiddenY = y

        buttonsShownY = floor((buttonGroup.getY() + buttonGroup.getHeight()).toDouble() + hudHeight).toFloat()
        // The time indicator goes below the row only when the HUD is visible outside mode 2;
        // otherwise it overlaps the row's top.
        if (hudVisible && view.getMode() != 2) y = buttonsShownY
        val timeLabelX = sideMargin.toFloat()
        val timeLabel = timeIndicatorController.indicator
        timeLabel.setVisible(true)
        timeLabel.validate()
        timeLabel.setX(floor(timeLabelX.toDouble()).toFloat())
        timeLabel.setY(floor(y.toDouble()).toFloat())
        var bottom = DisplayUtil.getHeight(timeLabel) + y
        var nextY = (hudHeight + bottom).toInt()

        // time bar & radar button
        val timeBar = getLandscapeButtonDispatcher().getBar()
        // The time bar is placed only when visible, at the left margin, or in RTL at the right
        // edge inset by hudBaseHeight.
        if (timeBar.isVisible()) {
            if (timeBar.parent == null) hud.addChild(timeBar)
            timeBar.validate()
            timeBar.setX(
                floor(
                    if (isRtl) (getWidth() - timeBar.getWidth() - hudBaseHeight).toDouble()
                    else timeLabelX.toDouble()
                ).toFloat()
            )
            val barY = nextY.toFloat()
            timeBar.setY(barY)
            nextY = (barY + timeBar.getHeight() + hudHeight).toInt()
            if (nextY.toFloat() > bottom) {
                bottom = nextY.toFloat()
            }
        }

        val radarButtonBg = radarSetup.getBackground()
        val radarButton = radarSetup.getButtonBox()
        if (radarButton.parent == null) hud.addChild(radarButton)
        radarButton.validate()

        // In LTR, a 200 px background at density 2 gives a hidden X of -208, fully off the left
        // edge; in RTL the button is hidden past the right edge.
        radarSetup.setShownX((if (isRtl) getWidth() - radarButton.getWidth() - hudBaseHeight else timeLabelX).toInt())
        radarSetup.setHiddenX((if (isRtl) getWidth() + 4 * density else -radarButtonBg.getWidth() - 4 * density).toInt())
        radarSetup.update()
        radarButton.setY(nextY.toFloat())

        // The radar bottom is nextY plus floor(button height + hudHeight), and it raises bottom
        // when lower.
        val timeAndRadarButtonHeight =
            (nextY + floor((radarButton.getHeight() + hudHeight).toDouble()).toFloat().toInt()).toFloat()
        val radarBottom = timeAndRadarButtonHeight
        if (radarBottom > bottom) {
            bottom = radarBottom
        }

        // info flow
        val infoY = buttonsBottom + inset
        val infoSpot = infoFlowController.widget
        if (infoSpot.parent == null) hud.addChild(infoSpot)

        infoFlowController.setOffset(infoY)

        // debug panel
        val panel = debugPanelController.panel
        if (panel != null && panel.isVisible()) {
            panel.setX(0f)
            panel.setY(infoY)
            panel.getHeight()
        }

        hud.setSize(w, bottom)

        // nano monitor
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
        val nanoMonitor = this.nanoMonitor
        if (nanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(nanoMonitorVisible)
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            // The monitor sits below the radar or halfway down, whichever is lower: with h 1080
            // and a radar bottom of 300 it goes at 540.
            val nanoY = max(timeAndRadarButtonHeight + hudHeight, h / 2f)
            nanoMonitor.setX(sideMargin.toFloat())
            nanoMonitor.setY(nanoY)
        }

        val eventBox = getEventBox()
        // The event box is added and started only on the first layout; later passes just
        // reposition it.
        if (eventBox.parent == null) {
            addChild(eventBox)
            getEventBox().start()
        }

        eventBox.setVisible(true)
        eventBox.validate()
        eventBox.setX(sideMargin.toFloat())
        // The box's bottom edge sits padding.data[1] above the screen bottom: 1080 - 60 - 27 =
        // 993.
        eventBox.setY(0 + getHeight() - 0f - eventBox.getHeight() - padding.data[1])

        val backgroundParallax = landscapeNest
        backgroundParallax.setX(0f)
        // The parallax height is the screen height minus one, truncated to a whole pixel, and its
        // clip rect matches those bounds.
        backgroundParallax.setBounds(0f, 0f, w, (getHeight() - 1).toInt().toFloat())
        backgroundParallax.setClipRect(Rectangle(0f, 0f, backgroundParallax.getWidth(), backgroundParallax.getHeight()))
    }

    fun getEggButton(): RsButton? {
        return eggButton
    }

    /**
     * addOptionsListener and removeOptionsListener are a pair, each called only from tasks posted
     * to the main thread.
     */
    private fun addOptionsListener() {
        YoModel.options.onChange.add(optionsListener)
    }

    private fun removeOptionsListener() {
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * Each click handler defers its navigation to the main thread, and the click event payload is
     * cast to RsButton.
     */
    class ReloadClickHandler(private val host: AppView) : EventListener<Any?> {
        private fun reloadScreen() {
            host.getController().refresh()
        }

        fun handleClick(actionButton: RsButton) {
            Threads.getMainThread().execute {
                reloadScreen()
            }
        }

        override fun onEvent(e: Any?) {
            handleClick(e as RsButton)
        }
    }

    class SettingsClickHandler(private val host: AppView) : EventListener<Any?> {
        private fun openSettings() {
            host.getController().openSettings()
        }

        fun handleClick(actionButton: RsButton) {
            Threads.getMainThread().execute {
                openSettings()
            }
        }

        override fun onEvent(e: Any?) {
            handleClick(e as RsButton)
        }
    }

    class MenuClickHandler(private val host: AppView) : EventListener<Any?> {
        private fun runMenuAction() {
            host.getController().openMenu()
        }

        fun handleClick(actionButton: RsButton) {
            Threads.getMainThread().execute {
                runMenuAction()
            }
        }

        override fun onEvent(e: Any?) {
            handleClick(e as RsButton)
        }
    }

    class LandscapeClickHandler(private val host: AppView) : EventListener<Any?> {
        private fun openLandscape(locationId: String) {
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            host.getController().openLandscape(landscapeId, HashMap(), null)
        }

        /**
         * The selected id is read on the calling thread, so a click without a selected location
         * throws IllegalStateException here; only the landscape lookup and opening are posted.
         */
        fun handleClick(button: RsButton) {
            val locationId = YoModel.locationManager.getSelectedId()
                ?: throw IllegalStateException("Required value was null.")
            Threads.getMainThread().execute {
                openLandscape(locationId)
            }
        }

        override fun onEvent(e: Any?) {
            handleClick(e as RsButton)
        }
    }
}
