package me

import app.tablet.AppPhoneScreen
import app.tablet.AppTabletScreenController
import app.tablet.AppTabletScreenController2
import app.tablet.LandscapeView
import base.ConfigModel
import base.ImageRequest
import host.GameHost
import guide.GuideController
import guide.LandscapeTrialGuide
import device.DeviceInfo
import main.StateStore
import nav.LaunchArgs
import landscape.LandscapeTaskFactory
import platform.Threads
import rs.core.event.Signal
import rs.core.log
import rs.core.severe
import rs.core.task.Task
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Texture
import yo.app.HostDelegate
import yo.lib.mp.model.LocationManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import host.SoundController

/**
 * Base of every window: the GL host and its screen, the window model, the preload and the
 * lifecycle signals. The Android side calls initialize(), starts getStartTask() and forwards its
 * lifecycle; the preload ends in onPreloadFinish(), which puts the screen on the stage.
 */
abstract class AppWindowBase(private val name: String) {
    /** 1 app, 2 restricted (wallpaper-like), 3 TV. */
    protected var mode = 1
    var launchArgs: LaunchArgs? = null
    var stateStore: StateStore? = null
    var loadingSprite: DisplayObject? = null
    var tutorialTexture: Texture? = null

    val onInitialized = Signal()
    val onStarted = Signal()
    val onReady = Signal()
    val landscapeReadySignal = Signal()
    val uiReadyMonitor = Monitor()
    val overlayController = OverlayController()
    val editLandscapeController = EditLandscapeController(this)
    private val model = WindowModel()

    var screenMode = ScreenMode.REGULAR
        set(value) {
            // Listeners hear only real changes; the debug panel is optional.
            if (field == value) return
            field = value
            host?.getDebugPanel()?.getWindowModeChange()?.dispatch()
        }

    var preloadTask: WindowPreloadTask? = null
        private set
    private var startTask: Task? = null
    private var host: GameHost? = null
    private var hostDelegate: HostDelegate? = null
    private var popupAd: NativePopupAdController? = null
    lateinit var guideController: GuideController
        private set
    lateinit var configModel: ConfigModel
        private set
    var bannerController: BannerController? = null
        private set

    private var created = false
    private var initialized = false
    private var started = false
    private var ready = false
    /**
     * Starts true: content starts only after the Android side has called onStart.
     */
    private var stopped = true
    private var disposed = false
    private var preloadStarted = false
    private var stageCreated = false

    fun getName(): String = name

    fun setLaunchMode(mode: Int) {
        this.mode = mode
    }

    fun getRole(): Int = mode

    fun initialize() {
        // Throws on a second call; setLaunchMode must come first, since mode decides the popup ad
        // controller below.
        check(!created) { "initialize() called twice" }
        created = true
        configModel = createConfigModel()
        guideController = createGuideController()
        bannerController = createBannerController()
        // TV (mode 3) shows no popup ads.
        popupAd = if (mode == 3) null else createPopupAdController()
        // Runs before initialized is set and before onInitialized is dispatched.
        onGameUpdate()
        initialized = true
        onInitialized.dispatch()
    }

    fun getStartTask(): Task? = startTask

    fun runPreloadTask(task: WindowPreloadTask) {
        // The preload becomes the start task but is not started here; the Android side starts it.
        preloadTask = task
        startTask = task
    }

    fun onStart() {
        // stopped is cleared before content starts; content starts here only if onScreenReady
        // already ran, otherwise onScreenReady starts it.
        stopped = false
        val task = preloadTask
        if (task != null && task.isRunning) task.windowStart()
        if (started) onContentStart()
    }

    fun onResume() {
        if (started) onResumeAudio()
    }

    fun onPause() {
        if (started) onPauseAudio()
    }

    fun onStop() {
        // Mirrors onStart: the running preload is told, and content stops only once started.
        stopped = true
        val task = preloadTask
        if (task != null && task.isRunning) task.windowStop()
        if (started) onContentStop()
    }

    fun dispose() {
        // Safe to call twice; an unfinished preload is cancelled, so onPreloadFinish then returns
        // early.
        if (disposed) return
        disposed = true
        host?.stopRendering()
        preloadTask?.let { if (!it.isFinished) it.cancel() }
        onDestroyed()
    }

    /**
     * Called by the preload task when it ends. On success the screen is created and added to the
     * stage on the GL thread, then the window starts on the main thread.
     */
    fun onPreloadFinish() {
        // Throws when no preload task was set.
        val task = checkNotNull(preloadTask)
        if (disposed || task.isCancelled) return
        val error = task.error
        if (error != null) {
            severe("Window preload failed: " + error.message)
            // Runs later on the main thread, so disposal is checked again there.
            Threads.getMainThread().post { if (!disposed) onPreloadError() }
            return
        }
        // The screen is built and staged on the GL thread; disposal may have happened before this
        // runs.
        getThreadController().post {
            if (disposed) return@post
            val host = getHost()
            val screen = createScreen(host)
            host.setScreen(screen)
            host.getStage().addChild(screen)
            screen.initialize(task)
            // Sized after it is on the stage, to the stage's current size.
            screen.setSize(stage.width, stage.height)
            host.getWaitScreenController().getScreen().setVisible(false)
            // Runs only after the screen is on the stage and the wait screen is hidden.
            Threads.getMainThread().post { onScreenReady() }
        }
    }

    /**
     * TV (mode 3) has AppTabletScreenController; compact phones (under 600 dp wide) have
     * AppPhoneScreen; AppTabletScreenController2 lays out the wider screens, portrait and landscape.
     */
    private fun createScreen(host: GameHost): LandscapeView = when {
        mode == 3 -> AppTabletScreenController(host)
        DeviceInfo.isCompactLayout() -> AppPhoneScreen(host)
        else -> AppTabletScreenController2(host)
    }

    private fun onScreenReady() {
        if (disposed) return
        if (logEnabled) log("AppWindowBase.onScreenReady(), stopped=$stopped")
        // Order: setup, then started so onStarted listeners see isStarted(), then content, banner,
        // landscape and finally ready.
        onLandscapeSetup()
        started = true
        onStarted.dispatch()
        if (!stopped) onContentStart()
        bannerController?.start()
        onLandscapeReady()
        ready = true
        onReady.dispatch()
        doNotifyLandscapeTrialIfRequired()
    }

    /** On the GL thread: shows [locationId] with its landscape; the location manager keeps the choice. */
    fun selectLocation(locationId: String, isUserAction: Boolean) {
        // Must be on the GL thread; the location manager is updated on the main thread, with the
        // home flag set only for HOME.
        getThreadController().assertThread()
        Threads.getMainThread().post {
            YoModel.locationManager.selectLocation(locationId, locationId == LocationManager.HOME)
            YoModel.locationManager.commit()
        }
        // The callback comes back on this GL thread once the location info is known or failed; the
        // window may be disposed by then.
        getModel().getLocation().select(locationId) {
            if (!disposed) selectLandscape(YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId), isUserAction)
        }
    }

    /**
     * On the GL thread: loads [landscapeId] and shows it in the screen's landscape nest, a failed one
     * too (its panel offers Retry). [onLoaded] runs once it has loaded, at once or on a retry. A
     * premium landscape under a free licence offers its trial.
     */
    fun selectLandscape(landscapeId: String, isUserAction: Boolean, onLoaded: () -> Unit = {}) {
        getThreadController().assertThread()
        val host = getHost()
        // Throws if no preload task was set, since its landscape context is needed.
        val task = LandscapeTaskFactory.create(checkNotNull(preloadTask).landscapeContext, landscapeId)
        task.setOnFinishCallbackFun {
            if (task.isCancelled || disposed) {
                // A landscape finished after cancellation or disposal is disposed, never shown.
                task.landscape.dispose()
            } else {
                // A failed landscape is shown too: the screen's landscape panel tells its error, and Retry loads it again.
                uiStage.landscapeNest.landscape = task.landscape
                if (task.isSuccess) {
                    onLoaded()
                    if (task.landscape.info?.isPremium() == true && YoModel.licenseManager.isFree()) {
                        // The trial offer goes to the home controller on the main thread.
                        Threads.getMainThread().post { host.homeController.landscapeSelected(landscapeId, isUserAction) }
                    }
                } else {
                    val content = task.landscape.contentTask
                    // onLoaded waits for the content task, which a Retry runs again; a failed one
                    // never calls it.
                    content.onFinishSignal.addOnce { if (content.isSuccess && !disposed) onLoaded() }
                }
            }
        }
        task.start()
    }

    /**
     * Nesting depth of pauseRendering calls; the surface is paused while it is above 0.
     */
    private var pauseLevel = 0

    fun getPauseLevel() = pauseLevel

    /** Stops the frames while another screen covers the window; each call needs a resumeRendering(). */
    fun pauseRendering() {
        // Only the first pause stops the surface.
        if (pauseLevel++ == 0) getHost().getSurface().setPaused(true)
    }

    fun resumeRendering() {
        // Only the last matching resume restarts it; extra resumes at 0 are ignored.
        if (pauseLevel > 0 && --pauseLevel == 0) getHost().getSurface().setPaused(false)
    }

    fun isCreated() = created
    fun isInitialized() = initialized
    fun isStarted() = started
    fun isReady() = ready
    fun isRunning() = started && !stopped && !disposed
    fun isStopped() = stopped
    fun isDisposed() = disposed
    fun isPreloadStarted() = preloadStarted
    fun setPreloadStarted(value: Boolean) {
        preloadStarted = value
    }

    fun isStageCreated() = stageCreated
    fun setStageCreated(value: Boolean) {
        stageCreated = value
    }

    fun isUiProgressing() = preloadStarted

    fun getHost(): GameHost = checkNotNull(host) { "host not created" }
    fun setHost(host: GameHost) {
        this.host = host
    }

    /**
     * True once the window has started with its screen. Before that the screen may still be
     * initializing on the GL thread, and disposing the host there (onDestroyed) takes it along.
     */
    fun hasGlView(): Boolean = started && host != null

    val stage: Stage
        get() = getHost().getStage()

    val uiStage: LandscapeView
        get() = checkNotNull(getHost().getScreen())

    /** The window's sound state; it exists before the GL host, which plays through it. */
    val soundPlayer = SoundController()

    fun hasSoundPlayer() = host != null

    /** The GL thread; it exists before the host, which glStart() creates on it. */
    fun getThreadController(): ThreadController = host?.getThreadController() ?: checkNotNull(Threads.getGlThread())

    fun getModel(): WindowModel = model

    fun setHostDelegate(delegate: HostDelegate) {
        hostDelegate = delegate
    }

    fun getHostDelegate(): HostDelegate = checkNotNull(hostDelegate)

    val nativePopupAdController: NativePopupAdController?
        get() = popupAd

    fun setNativePopupAdController(controller: NativePopupAdController?) {
        popupAd = controller
    }

    fun isFrontAlarmUi(): Boolean = false

    fun isLandscapeTrialUi(): Boolean = guideController.currentGuide is LandscapeTrialGuide

    protected open fun createGuideController(): GuideController = GuideController()
    protected open fun createBannerController(): BannerController? = null
    protected open fun createConfigModel(): ConfigModel = ConfigModel(this)
    protected open fun createPopupAdController(): NativePopupAdController? = null
    protected open fun isReadyToRun(): Boolean = true
    protected open fun onGameUpdate() {}
    protected open fun onPreloadError() {}
    protected open fun onLandscapeSetup() {}
    protected open fun onLandscapeReady() {}
    protected open fun onContentStart() {}
    protected open fun onContentStop() {}
    protected open fun onResumeAudio() {}
    protected open fun onPauseAudio() {}
    open fun handleNativeAction(imageSource: ImageRequest.ImageSource) {}
    protected open fun doNotifyLandscapeTrialIfRequired() {}
    open fun showPopupAd() {}

    protected open fun onDestroyed() {
        // The host is disposed at most once.
        host?.let { if (!it.isDisposed()) it.dispose() }
    }

    enum class ScreenMode { REGULAR, EDIT_LANDSCAPE }

    /** A latch the preload signals once the UI atlas is shown. */
    class Monitor {
        /**
         * Never reset once signaled.
         */
        var isSignaled = false
            private set

        fun signal() {
            isSignaled = true
        }
    }

    companion object {
        @JvmField
        var DEBUG = false

        @JvmField
        var logEnabled = false
    }
}
