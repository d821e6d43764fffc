/*
 * Builds and runs the landscape screen: it hosts the landscape nest, puts a HUD layer over it, and
 * connects that HUD to touch, key, swipe and debug-panel input. initialize must run exactly once
 * before anything else touches the lateinit members. It creates the nest, the hud, the side
 * containers and a test button, then calls the subclass hook initializeUi. Controllers with
 * protected setters that this class never assigns, such as the time bar, inspector and live button
 * controllers, are left for subclasses to assign. The hud's read-conflict level is recomputed from
 * the current landscape's manifest whenever the landscape changes or its content is ready.
 * doBeforeChildrenDispose removes the registrations made in initialize, but only if initialize
 * ran.
 */
package app.tablet

import alarm.AlarmPromptController
import animation.Tweens
import appview.AppView
import appview.UiSchemeController
import eventbox.EventBox
import assets.UiAssets
import controller.DebugPanel
import controller.LandscapeController
import me.WindowPreloadTask
import copyright.CopyrightBar
import errors.ErrorReporter
import device.DeviceInfo
import effect.DirectionArrow
import app.pulse.SparkEmitter
import app.pulse.PullDownIndicator
import app.pulse.HeroIndicator
import game.Game
import math.Vector2
import header.Header
import landscape.Landscape
import landscape.LandscapeChangeEvent
import landscape.LandscapeNest
import layout.HorizontalLayout
import layout.VerticalLayout
import math.MathUtil
import model.LandscapeModel
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.mpLog
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.ui.LayoutContainer
import platform.Threads
import animation.Tween
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.NanoMonitor
import rs.lib.mp.ui.ReadConflict
import app.tablet.LicenseBadgeController
import app.tablet.TimeInfoController
import app.tablet.PrecipitationChanceView
import app.tablet.LandscapeEditButtons
import app.tablet.InspectorController
import app.landscape.ui.LiveButtonPanel
import app.tablet.WeatherReportButton
import scene.Hud
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor

/**
 * view supplies the controller, stage, window and debug panel that the methods below reach through
 * it.
 */
abstract class LandscapeView(val view: AppView) : LandscapeNestedPanel() {

    /**
     * Dispatched with no payload by the eventCount setter, only when isEventActive flips between
     * true and false.
     */
    @JvmField
    val eventDispatcher = Signal()

    val topBarModel = TopBar()

    /**
     * Built on first access, so the gap takes whatever hudHeight holds at that moment; before
     * initialize sets hudHeight, that value is 0.
     */
    val actionsContainer: LayoutContainer by lazy {
        val layout = HorizontalLayout()
        layout.setGap(hudHeight)
        layout.setAlignment(2)
        val container = LayoutContainer(layout)
        container.isInteractive = true
        container.setClipping(false)
        container.name = "actionsContainer"
        container.setSizeToContent(true)
        container
    }

    var hudVariant: Int = 2

    /**
     * NaN compares unequal to every float, so the first setHudY call always passes its change
     * check.
     */
    private var hudTargetY = Float.NaN

    /**
     * Interactive, so while shown it takes the touches that would otherwise reach children below
     * it; the glass methods set its alpha and color.
     */
    @JvmField
    val dimOverlay = Quad().apply {
        isInteractive = true
    }

    protected val contentListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    protected val stageActionListener: (Event) -> Unit = { e ->
        invalidate()
    }

    /**
     * When the nest reports a different landscape, hudConflictListener moves from the previous
     * landscape to the new one, so only the current landscape's changes trigger updates; the
     * conflict level is recomputed even when the landscape is the same.
     */
    private val landscapeChangeListener: (LandscapeChangeEvent) -> Unit = { _ ->
        if (lastLandscape != landscape) {
            lastLandscape?.onChange?.removeListener(hudConflictListener)
            lastLandscape = landscape
            landscape.onChange.addListener(hudConflictListener)
        }
        updateHudConflict()
    }

    private val hudConflictListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudConflict()
        }
    }

    /**
     * The refresh is posted to the main thread and skipped if this view was disposed before the
     * post runs.
     */
    protected val landscapeCallback: () -> Unit = {
        Threads.getMainThread().post {
            if (!isDisposed) {
                view.getController().refresh()
            }
        }
    }

    /**
     * Attached to every button made by createMenuButton; hudVariant is read when the posted task
     * runs, not when the click happens.
     */
    protected val menuClickListener: EventListener<RsButton> = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Threads.getMainThread().post {
                view.getController().openMenu(hudVariant)
            }
        }
    }

    lateinit var refreshSwitchController: PullDownIndicator
        protected set

    lateinit var nanoMonitor: NanoMonitor

    lateinit var landscapeController: LandscapeController

    lateinit var timeBarController: TimeInfoController
        protected set

    lateinit var forecastPanelController: LicenseBadgeController
        protected set

    lateinit var timeIndicatorController: TimeIndicatorController
        protected set

    lateinit var liveButtonController: LiveButtonController
        protected set

    lateinit var inspectorFolderController: InspectorController
        protected set

    lateinit var infoFlowController: InfoFlowController
        protected set

    lateinit var precipitationChanceController: PrecipitationChanceView
        protected set

    lateinit var landscapeViewButtonsController: LandscapeEditButtons
        protected set

    lateinit var leftContainer: LayoutContainer
        protected set

    lateinit var bottomContainer: LayoutContainer
        protected set

    var viewMode: Int = 0

    protected var infoButton: RsButton? = null

    protected var hudAlertButton: AlertButton? = null

    lateinit var landscapeButton: LandscapeButton

    lateinit var landscapeActionsButton: LandscapeActionsButton

    /** The load status of the shown landscape, with its Retry; each screen places it. */
    lateinit var landscapePanel: AppLandscapePanel
        private set

    lateinit var reportWeatherButton: WeatherReportButton
        protected set

    lateinit var radarButton: RadarButton

    lateinit var testButton: RsButton

    protected lateinit var fullScreenAlertButton: AlertButton

    lateinit var alarmPromptController: AlarmPromptController
        protected set

    var timeBarPanel: TimeBarPanel? = null
        protected set

    protected var mainPanel: MainPanel? = null

    // The TV screen's own getEventBox() reads this property, so its getter takes another JVM name.
    @get:JvmName("eventBoxView")
    lateinit var eventBox: EventBox

    @JvmField
    protected var game: Game? = null

    private var directionArrow: DirectionArrow? = null

    protected lateinit var copyrightBar: CopyrightBar

    protected lateinit var timeBarContainer: Container

    protected lateinit var uiSchemeController: UiSchemeController

    lateinit var debugPanelController: DebugPanelController
        protected set

    var scrollOffset: Float = 0f

    @JvmField
    var hudBaseHeight: Float = 0f

    @JvmField
    var hudHeight: Float = 0f

    /**
     * The single y tween for the hud, created on the first setHudY and reused afterwards.
     */
    private var pendingAnimation: Tween? = null

    /**
     * Swipe state carried from onSwipeStart through onSwipeProgress to onSwipeEnd.
     */
    private var swipeStartProgress: Float = 0f

    private var isInspectorDragging: Boolean = false

    private var inspectorStartPosition: Float = 0f

    /**
     * Guards initialize against a second call and tells disposal whether there are registrations
     * to undo.
     */
    protected var isStarted: Boolean = false
        private set

    /**
     * Shared by the test button and every menu button; updateHudConflict sets its level.
     */
    lateinit var hudReadConflict: ReadConflict
        private set

    lateinit var topBar: TopBar

    // Number of messages currently shown; the dispatcher fires when it switches between zero and non-zero.
    private var eventCount: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            // Example: going from 0 to 1 flips the state and dispatches, while going from 1 to 2
            // does not.
            val wasActive = isEventActive()
            field = value
            if (wasActive != isEventActive()) {
                eventDispatcher.dispatch()
            }
        }

    lateinit var bottomInsetBar: Quad

    private var lastLandscape: Landscape? = null

    /**
     * Each change notifies controllers that subclasses assign, so those must be set before the
     * first change or the lateinit access throws.
     */
    var layoutVersion: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            liveButtonController.updateVisibility()
            timeIndicatorController.updateLayout()
            inspectorFolderController.refreshOptions()
            landscapeViewButtonsController.updateButtons()
            precipitationChanceController.refresh()
            infoFlowController.updateLayout()
            invalidate()
        }

    lateinit var header: Header
        protected set

    lateinit var hud: Hud
        protected set

    private var hudLayer: Sprite? = null

    var hudVisible: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // The layer is built lazily, on the first change, from the renderer's render texture
            // and covers its full pixel size. Later changes only toggle its visibility.
            var layer = hudLayer
            if (layer == null) {
                val texture = requireStage().getRenderer().getRenderTexture()
                val frame = Texture(texture, Rectangle(0f, 0f, texture.getPixelWidth(), texture.getPixelHeight()))
                layer = Sprite(frame)
                val scale = requireStage().getUiManager().getScale()
                // Example: at UI scale 2 on a screen that is not large, the layer sits at y 800
                // and is drawn at 0.65 scale.
                layer.y = scale * (if (DeviceInfo.isLargeScreen()) 100f else 400f)
                val layerScale = if (DeviceInfo.isLargeScreen()) 1f else 0.65f
                layer.scaleX = layerScale
                layer.scaleY = layerScale
                requireStage().addChild(layer)
                hudLayer = layer
            }
            layer.isVisible = value
        }

    // mode 1 puts the glass right above the hud, any other mode right below it
    fun setGlassVisible(visible: Boolean, mode: Int = 2) {
        // Resetting alpha to 0 means a plain call shows an invisible but interactive blocker;
        // setGlassVisibleMode then raises the alpha to 0.5.
        dimOverlay.alpha = 0f
        val index = if (mode == 1) {
            children.indexOf(hud) + 1
        } else {
            children.indexOf(hud)
        }
        DisplayUtil.setChildVisible(this, dimOverlay, visible, index)
        invalidate()
    }

    /**
     * The same placement as setGlassVisible, but the glass is black at half alpha.
     */
    fun setGlassVisibleMode(visible: Boolean, mode: Int) {
        setGlassVisible(visible, mode)
        dimOverlay.alpha = 0.5f
        dimOverlay.color = 0
        invalidate()
    }

    fun showDarkGlass(visible: Boolean) {
        setGlassVisibleMode(visible, 1)
    }

    fun isEventActive(): Boolean {
        return eventCount != 0
    }

    fun getLandscapeModel(): LandscapeModel {
        return landscapeController.getModel()
    }

    fun getDebugPanel(): DebugPanel {
        return view.getDebugPanel()
    }

    fun isRegular(): Boolean {
        return getDebugPanel().getMode() == DebugPanel.Mode.REGULAR
    }

    /**
     * Created on the first request and cached, so every caller shares one arrow.
     */
    protected fun getDirectionArrow(): DirectionArrow {
        var arrow = directionArrow
        if (arrow == null) {
            arrow = DirectionArrow()
            arrow.direction = 3
            directionArrow = arrow
        }
        return arrow
    }

    /**
     * The first call snaps hud.y straight to the target, so the tween it then starts has no
     * distance to cover. Later calls cancel any running tween and restart it toward the new
     * target, and a repeated target does nothing.
     */
    protected fun setHudY(y: Float) {
        if (hudTargetY != y) {
            hudTargetY = y
            var tween = pendingAnimation
            if (tween == null) {
                tween = Tweens.tweenY(hud)
                tween.setDuration(250L)
                pendingAnimation = tween
                hud.y = y
            }
            tween.setTarget(y)
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()
        }
    }

    open fun initialize(preloadTask: WindowPreloadTask) {
        // check throws IllegalStateException on a second call.
        check(!isStarted)
        isStarted = true
        val stage = requireStage()
        val uiManager = stage.getUiManager()
        val scale = uiManager.getScale()
        // Example: at UI scale 2, the base height is 8 on a compact layout and 16 otherwise.
        hudBaseHeight = floor(4 * scale)
        if (!DeviceInfo.isCompactLayout()) {
            hudBaseHeight = floor(8 * scale)
        }
        hudHeight = hudBaseHeight
        hud = Hud(this)
        hud.name = "hud"
        // The nest is built from the preload task's context, and the controller below attaches the
        // preloaded landscape to it.
        landscapeNest = LandscapeNest(preloadTask.landscapeContext)
        landscapeNest.getDialogController().window = view.getWindow()
        mpLog("After LandscapeNest created, landscapeNest=$landscapeNest")
        landscapeNest.onLandscapeChange.add(landscapeChangeListener)
        val landscape = landscapeNest.landscape
        // Registered directly here because landscapeChangeListener only moves the listener when a
        // different landscape arrives.
        landscape.onChange.addListener(hudConflictListener)
        val schemeController = UiSchemeController(uiManager, landscapeNest)
        schemeController.start()
        uiSchemeController = schemeController
        hudReadConflict = ReadConflict()
        landscapeController = LandscapeController(view, landscapeNest, preloadTask.landscapeContext)
        landscapeController.attach(preloadTask.landscape)
        // Recorded so that the first landscape change detaches hudConflictListener from this
        // landscape.
        lastLandscape = landscape
        // Adding the nest before the hud puts the hud on top of it in draw order.
        addChild(landscapeNest)
        refreshSwitchController = PullDownIndicator(this)
        // The hud must exist before this line, since the indicator's view goes into it; it starts
        // fully transparent.
        hud.addChild(refreshSwitchController.getOrCreateView().apply { alpha = 0f })
        landscapeNest.getTouchController().onDoubleTouch.add(::onDoubleTouch)
        addChild(hud)
        landscapePanel = AppLandscapePanel(this)
        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(view)
        val leftLayout = VerticalLayout()
        leftLayout.setGap(hudBaseHeight)
        leftContainer = LayoutContainer(leftLayout)
        leftContainer.name = "leftContainer"
        leftContainer.setSizeToContent(true)
        leftContainer.onResize.addListener(contentListener)
        val bottomLayout = HorizontalLayout()
        bottomLayout.setGap(hudHeight)
        bottomContainer = LayoutContainer(bottomLayout)
        bottomContainer.name = "bottomContainer"
        bottomContainer.setSizeToContent(true)
        bottomContainer.onResize.addListener(contentListener)
        nanoMonitor = NanoMonitor()
        getDebugPanel().getWindowModeChange().add(::onWindowModeChange)
        getDebugPanel().onSafeInsetsChange.add(::onSafeInsetsChange)
        stage.getKeySignal().add(::onKey)
        val button = RsButton()
        button.setReadConflict(hudReadConflict)
        button.setStyleName("round-button")
        val icon = UiAssets.getInstance().getIcons().createSprite("egg")
        icon.scale = 0.4f
        button.setIcon(icon)
        // The tester runs on the main thread, the same way as key code 68 in onKey.
        button.onClick.add {
            Threads.getMainThread().post {
                getDebugPanel().getTester().run()
            }
        }
        testButton = button
        // Runs after the hud, the containers, the read conflict and testButton exist, so the
        // subclass can place them.
        initializeUi()
        debugPanelController = DebugPanelController(view)
        debugPanelController.start()
        // Started last, once every container and controller has been created.
        threadController.getLoop().start()
    }

    protected abstract fun initializeUi()

    /**
     * infoFlowController must already be assigned, because its layout is updated right after the
     * game is added.
     */
    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        infoFlowController.updateLayout()
    }

    /** Shows the landscape's actions panel at the bottom of the HUD. */
    fun openLandscapeActions() {
        // The panel goes onto the nest's panel stack and also into the hud's display list before
        // it starts.
        val panel = LiveButtonPanel(view)
        landscapeNest.getPanelStack().push(panel)
        hud.addChild(panel)
        panel.start()
    }

    fun removeGame() {
        // checkNotNull throws IllegalStateException when no game was added.
        removeChild(checkNotNull(game))
        invalidate()
    }

    /**
     * Each button joins actionsContainer, which creates that container on first use, and shares
     * the menu listener and the hud read conflict.
     */
    protected fun createMenuButton(index: Int): RsButton {
        val scale = requireStage().getUiManager().getScale()
        val button = RsButton()
        val atlas = UiAssets.getInstance().getIcons()
        button.setStyleName("round-button")
        button.onClick.addListener(menuClickListener)
        actionsContainer.addChild(button)
        button.setClipping(true)
        button.setIcon(Sprite(atlas.getTexture("ic_more_vert_white_24dp")))
        val padding = 4 * scale
        button.setPaddingHorizontal(padding)
        button.setPaddingVertical(padding)
        button.setReadConflict(hudReadConflict)
        return button
    }

    /**
     * Maps the scene's land line into this view's coordinates and fills the band between
     * scrollOffset and the land with hearts. If the band is shorter than 200 UI units, the band is
     * grown evenly in both directions. Example: at scale 2 with a 300px band, top moves up 50 and
     * height becomes 400.
     */
    fun createHeartsEffect(): SparkEmitter {
        val width = this.width
        var height = this.height
        var top = scrollOffset
        val scene = landscape.getScene()
        val content = scene.viewport.getContent()
        val point = Vector2()
        val landY = scene.getLandY()
        point.data[1] = landY
        content.localToGlobal(point, point)
        globalToLocal(point, point)
        val localLandY = point.data[1]
        // A NaN land line, or land at or above scrollOffset, keeps the full view height.
        if (!localLandY.isNaN() && scrollOffset < localLandY) {
            height = localLandY - top
        }
        val stage = checkNotNull(this.stage)
        val scale = stage.getUiManager().getScale()
        val minHeight = 200 * scale
        if (height < minHeight) {
            top -= (minHeight - height) / 2
            height = minHeight
        }
        val effect = SparkEmitter(landscape.context)
        effect.sparkSymbol = "Heart"
        effect.x = 0f
        effect.y = top
        effect.width = width
        effect.height = height
        val spriteTree = checkNotNull(landscape.getSpriteTree())
        val sprite = spriteTree.createSprite(effect.sparkSymbol)
        // Sets the smallest heart to 20 UI units wide, whatever the symbol's own sprite width.
        effect.setMinScale(20 * scale / sprite.width)
        effect.setMaxScale(effect.getMinScale() * 2f)
        // Hearts are fainter when the landscape's light is dark.
        effect.setMaxAlpha(if (getLandscapeModel().light.isDark()) 0.15f else 0.45f)
        effect.setScheduledStart(6000L)
        effect.setMaxCount(7)
        return effect
    }

    /**
     * Builds a scaling text effect near the top of the visible area, fades the scene overlay out
     * while it shows, and fades the overlay back in once the effect fades out.
     */
    private fun createForecastPanel(text: String): HeroIndicator {
        val uiManager = view.getStage().getUiManager()
        val fontStyle = uiManager.getFontStyle()
        val scene = landscape.getScene()
        val content = scene.viewport.getContent()
        val point = Vector2(0f, scene.getLandY())
        content.localToGlobal(point, point)
        globalToLocal(point, point)
        val landY = point.data[1]
        val effect = HeroIndicator(uiManager.theme, this)
        effect.setPosX(width / 2f)
        effect.setPosY(scrollOffset)
        if (!landY.isNaN()) {
            val top = scrollOffset
            if (top < landY) {
                // shift the text a fifth of the way down towards the land
                effect.setPosY(top + (landY - top) * 0.2f)
            }
        }
        effect.setPivotMode(1)
        effect.setStartScale(1.2f)
        effect.setEndScale(2.4f)
        effect.setDuration(4000L)
        // The cast throws if the scheme's alpha property is not a Float.
        val alpha = uiManager.getProperty("alpha") as Float
        val color = uiManager.getProperty("color")
        if (color == null) {
            // The scheme is recorded in the error reporter before the throw, so the crash report
            // shows which scheme had no color.
            ErrorReporter.putString("scheme", uiManager.getScheme().toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        effect.setColor(color as Int)
        effect.setAlpha(alpha)
        val textField = effect.sprite
        textField.setText(text)
        textField.setMaxWidth(600 * uiManager.getScale())
        val overlay = landscape.getScene().getOverlayPart()
        val fadeOut = overlay.getFadeTween()
        fadeOut.setTarget(0f)
        fadeOut.setDuration(1000L)
        fadeOut.start()
        // The fade-in is skipped if this view was disposed before the effect faded out.
        effect.fadeOutEvent.addOnceListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val fadeIn = overlay.getFadeTween()
                    fadeIn.setTarget(1f)
                    fadeIn.setDuration(2000L)
                    fadeIn.start()
                }
            }
        })
        return effect
    }

    fun showMessage(text: String) {
        val effect = createForecastPanel(text)
        // Each message adds one to eventCount and its dispose removes one, so the count returns to
        // zero once all shown messages are disposed.
        effect.disposeEvent.addOnceListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                eventCount = eventCount - 1
            }
        })
        eventCount = eventCount + 1
        effect.start()
    }

    /**
     * The inspector is dragged only when the layout is not compact landscape, and only when its
     * layout is pending or the inspector option is visible, and only when the swipe direction
     * opposes its current open state. The drag then starts from fully open or fully closed, or
     * from the controller's own progress if a layout is pending.
     */
    fun onSwipeStart(progress: Float, opening: Boolean) {
        val stage = requireStage()
        swipeStartProgress = progress
        val isPortrait = stage.isPortrait()
        val canDragInspector = !(DeviceInfo.isCompactLayout() && !isPortrait)
        val inspector = inspectorFolderController.inspectorView
        isInspectorDragging = canDragInspector &&
            (inspectorFolderController.pendingLayout || UiOptions.Hud.inspector.isVisible()) &&
            inspector.isOpen != opening
        if (isInspectorDragging) {
            if (!opening) {
                inspectorFolderController.temperatureIndicator.setExpanded(false)
            }
            inspectorStartPosition = if (inspector.isOpen) 1f else 0f
            if (inspectorFolderController.pendingLayout) {
                inspectorStartPosition = inspectorFolderController.progress
            }
            inspectorFolderController.setDragging(true)
            inspectorFolderController.ensureLayout(!opening)
        }
        // These views stay non-interactive until onSwipeEnd turns them back on.
        forecastPanelController.getView().isInteractive = false
        timeBarController.getView().isInteractive = false
        if (!DeviceInfo.isLargeScreen() && getDebugPanel().getLayoutKind() != 2) {
            // On screens that are not large, and with a layout kind other than 2, the actions row
            // is shown but takes no input during the swipe.
            actionsContainer.isInteractive = false
            actionsContainer.isVisible = true
        }
    }

    /**
     * Swipe progress drives the alpha of the time bar, its cursor, the forecast badge, the time
     * bar panel when visible, and the actions row on screens that are not large.
     */
    open fun onSwipeProgress(progress: Float) {
        timeBarController.getView().cursor.setCursorAlpha(progress)
        timeBarController.getView().alpha = progress
        forecastPanelController.getView().alpha = progress
        if (!DeviceInfo.isLargeScreen()) {
            actionsContainer.alpha = progress
        }
        val panel = timeBarPanel
        if (panel != null && panel.isVisible) {
            panel.alpha = progress
        }
        if (isInspectorDragging) {
            // The swipe's delta is added to the start position and clamped to 0..1. Example: a
            // start of 1 with the swipe moving from 0.8 to 0.1 gives 0.3.
            val position = MathUtil.min(1f, MathUtil.max(0f, inspectorStartPosition + progress - swipeStartProgress))
            inspectorFolderController.setProgress(position)
        }
    }

    fun onSwipeEnd(progress: Float) {
        // Read before the drag check; shouldOpen only matters when a drag is in progress.
        val position = inspectorFolderController.progress
        val shouldOpen = position > 0.5
        if (isInspectorDragging) {
            isInspectorDragging = false
            inspectorFolderController.setDragging(false)
            // At exactly 0 or 1 no animation is needed; otherwise the inspector animates open past
            // halfway and closed otherwise, so 0.6 opens and 0.4 closes.
            if (position == 0f || position == 1f) {
                inspectorFolderController.resetState()
            } else {
                inspectorFolderController.startAnimation(shouldOpen)
            }
        }
        forecastPanelController.getView().isInteractive = true
        timeBarController.getView().isInteractive = true
        if (!DeviceInfo.isLargeScreen() && getDebugPanel().getLayoutKind() != 2) {
            actionsContainer.isInteractive = true
            // The actions row stays visible only if the swipe ended past halfway.
            actionsContainer.isVisible = progress > 0.5f
        }
    }

    protected open fun getPlaceholder(): DisplayObject? {
        return null
    }

    private fun findPlaceholder(): DisplayObject? {
        return getPlaceholder()
    }

    /**
     * The double touch is marked consumed whenever the controller is locked. The cast throws if
     * the event is null.
     */
    private fun onDoubleTouch(e: Event?) {
        val consumed = view.getController().isLocked()
        (e as Event).consumed = consumed
    }

    /**
     * Events already consumed are ignored, and only action 0 is handled. Codes 19 and 20 go to the
     * focus handlers, and 68 runs the tester.
     */
    private fun onKey(e: RsKeyEvent) {
        val keyCode = e.getKeyCode()
        val action = e.getAction()
        if (e.consumed) {
            return
        }
        if (action == 0) {
            when (keyCode) {
                19 -> handleUpKey(e)
                20 -> handleDownKey(e)
                68 -> Threads.getMainThread().post {
                    getDebugPanel().getTester().run()
                }
            }
        }
    }

    /**
     * Focus moves from the time bar to landscapeButton. Otherwise, when a placeholder exists, the
     * event is consumed even if the live button is hidden and gets no focus.
     */
    private fun handleDownKey(e: RsKeyEvent) {
        if (timeBarController.getView().isFocused()) {
            landscapeButton.setFocused(true)
            e.consumed = true
        } else if (findPlaceholder() != null) {
            if (liveButtonController.isVisible()) {
                liveButtonController.button.setFocused(true)
            }
            e.consumed = true
        }
    }

    private fun handleUpKey(e: RsKeyEvent) {
        // Without a placeholder, the event is left unconsumed.
        if (findPlaceholder() != null) {
            timeBarController.getView().setFocused(true)
            e.consumed = true
        }
    }

    private fun onSafeInsetsChange() {
        invalidate()
    }

    private fun onWindowModeChange() {
        invalidate()
    }

    override fun onContentReady() {
        updateHudConflict()
    }

    open fun updateHudConflict() {
        // A NaN height means this view has not been laid out yet, so there is nothing to measure
        // against.
        if (height.isNaN()) {
            return
        }
        // A landscape that failed before its manifest loaded has no info, and no conflict level.
        val info = landscape.info ?: return
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        // -1 means the landscape has no conflict with the hud
        var conflictY = -1
        if (hudConflictLevel != -1) {
            val scene = landscape.getScene()
            val content = scene.viewport.getContent()
            // Converts the manifest's level from scene vector units into this view's pixels,
            // measured up from the bottom. Example: with height 1000, content scale 0.5, scene
            // height 1200, level 400 and vector scale 2, the result is 1000 + 0.5 × (−1200 + 800)
            // = 800.
            conflictY = (height + content.scale * (-scene.getHeightPx() + hudConflictLevel * scene.getVectorScale())).toInt()
        }
        hudReadConflict.setLevel(conflictY)
    }

    override fun doBeforeChildrenDispose() {
        // Every lateinit touched here is set in initialize, so skipping this cleanup when
        // isStarted is false avoids uninitialized-property errors.
        if (isStarted) {
            dimOverlay.dispose()
            landscapeNest.getTouchController().onDoubleTouch.remove(::onDoubleTouch)
            uiSchemeController.dispose()
            eventBox.dispose()
            leftContainer.onResize.removeListener(contentListener)
            bottomContainer.onResize.removeListener(contentListener)
            nanoMonitor.dispose()
            debugPanelController.dispose()
            refreshSwitchController.detach()
            landscapeController.dispose()
            // The listener is removed from lastLandscape, the landscape it was last moved onto,
            // rather than from the nest's current landscape.
            val landscape = lastLandscape
            if (landscape != null) {
                landscape.onChange.removeListener(hudConflictListener)
                lastLandscape = null
            }
            landscapeNest.onLandscapeChange.remove(landscapeChangeListener)
            hudAlertButton = null
            getDebugPanel().getWindowModeChange().remove(::onWindowModeChange)
            getDebugPanel().onSafeInsetsChange.remove(::onSafeInsetsChange)
            requireStage().getKeySignal().remove(::onKey)
        }
    }

    companion object {
        /**
         * Shared by every screen instance in the process, so the layout string is written to the
         * error reporter at most once.
         */
        private var isInitialized = false

        /** One-time setup before the first screen: crash reports name the layout the screens use. */
        fun initialize() {
            if (isInitialized) return
            isInitialized = true
            ErrorReporter.putString("layout", if (DeviceInfo.isCompactLayout()) "phone" else "tablet")
        }
    }
}
