/*
 * Preloads an app window as an asynchronous task: it waits for the model load, picks the initial
 * location, then loads that location's landscape on the GL side. Main-thread steps (onModelLoaded,
 * selectInitialLocation, loadLocation) set locationId and landscapeId, while glStart builds the
 * host, stage, wait screen and glPreloadTask. Whichever of loadLocation and glStart runs second
 * triggers glOnLocationKnown, which is guarded to run once. LandscapeLoadListener carries
 * landscape completion back to the main thread by completing mainLoadLandscapeTask, and a
 * launch-stuck timer reports an error if the preload runs too long.
 */
package me

import app.tablet.LandscapeView
import host.GameHost
import app.pulse.SkinBuilder
import host.WaitScreenController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import platform.Threads
import platform.AppConfig
import location.GeoLocationRequestTask
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationInfoLoadTask
import location.LocationInfoRequest
import landscape.LandscapeLoadTask
import landscape.Landscape
import landscape.LandscapeTaskFactory
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.AsyncTask
import rs.core.task.DelegatingTask
import rs.core.task.ManualTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.ResourceAtlas
import app.pulse.ResourceRenderer
import diagnostics.Analytics
import errors.ErrorReporter
import device.DeviceInfo
import time.TimeUtil
import time.Timer
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions
import values.formatBoolean

abstract class WindowPreloadTask(private val window: AppWindowBase) : AsyncTask() {
    /**
     * Invoked from glStart with the newly created LandscapeContext; null means nothing is called.
     */
    private var locationLoadedCallback: ((LandscapeContext) -> Unit)? = null
    private lateinit var glPreloadTask: AsyncTask
    /**
     * Created in doInit; its tick reports a "Launch stuck" error. windowStop and doFinish stop it,
     * and windowStart and onFirstLocationKnown restart it.
     */
    lateinit var launchStuckTimer: Timer
    /**
     * Set through setWindowStarted; while true, windowStart leaves the stuck timer alone.
     */
    private var windowStarted = false

    /**
     * OpenGL context scoped ui atlas load task.
     */
    lateinit var uiAtlasTask: ResourceRenderer
    /**
     * Set only by loadLocation on the main thread, so glOnUiLoadFinish checks isInitialized
     * because the UI can finish before any location is chosen.
     */
    lateinit var locationId: String
    lateinit var landscapeContext: LandscapeContext

    /**
     * Latest task from loadLandscape; the landscape getter throws IllegalStateException while it
     * is null.
     */
    private var landscapeLoadTask: LandscapeLoadTask? = null
    lateinit var landscapeId: String
    /**
     * Replaced on each loadLocation call; LandscapeLoadListener calls done() on whichever instance
     * is current when it runs on the main thread.
     */
    protected lateinit var mainLoadLandscapeTask: ManualTask
    /**
     * Held in glPreloadTask; done() is called only by onGlLocationReady, after the landscape load
     * has been queued.
     */
    private lateinit var glWaitLocationSelection: ManualTask
    private val uiLoadFinishListener = object : Task.FinishListener {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            // Skips the UI setup once this preload is over, or when the atlas task was cancelled
            // or failed.
            if (isFinished || task.isCancelled || task.error != null) {
                p("glOnUiLoadFinish() skipped")
                return
            }
            glOnUiLoadFinish()
        }
    }

    private val locationLoadListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            // Detaches itself from the task's finish signal before handling the result.
            task.onFinishSignal.remove(this)
            // On cancel or error, falls back to the location that is currently selected instead of
            // the requested one.
            if (task.isCancelled || task.error != null) {
                loadLocation(locationManager.getSelectedId())
                return
            }

            val info = task.getInfo()
            checkNotNull(info)
            val id = info.id
            // The fetched id is registered with the location manager before it is loaded.
            locationManager.registerLocation(id)
            loadLocation(id)
        }
    }

    /**
     * Detected home location callback
     */
    private var geoLocationListener: EventListener<TaskEvent>

    init {
        geoLocationListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val locationManager = YoModel.locationManager
                // Ends the monitor session begun in createGeoLocationTask, even when the request
                // was cancelled.
                locationManager.getGeoLocationMonitor().end()
                val task = value.task as GeoLocationRequestTask
                // A cancelled request stops here, so onFirstLocationKnown is not reached.
                if (task.isCancelled) {
                    return
                }
                p(
                    "onGeoLocationAutoDetectFinish()" +
                            ", locationManager.isGeoLocationAvailable=" + locationManager.isGeoLocationAvailable() +
                            ", locationManager.fixedHome=" + locationManager.getFixedHome() +
                            ", locationInfo..." + "\n" + task.info
                )
                // Home auto-detection is turned on only when no manual home is set; updateHome
                // then applies it before the home location loads.
                locationManager.setAutoDetectHome(!locationManager.isManualHome())
                locationManager.updateHome()
                onFirstLocationKnown(task.info)
            }
        }
    }
    /**
     * locationSelected is set by loadLocation and read by glStart; glLocationKnown lets
     * glOnLocationKnown reject a second call.
     */
    private var locationSelected: Boolean = false
    private var glLocationKnown: Boolean = false

    override fun doInit() {
        super.doInit()
        p("YoWindowPreloadTask.doInit(), role=${window.getRole()}")
        // The timeout is 25000 ms with fast launch and 60000 ms otherwise.
        val timer = Timer(if (AppConfig.isFastLaunch) 25000L else 60000L, 1)
        timer.onTick.add(object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                val task = this@WindowPreloadTask
                p("YoWindowPreloadTask=$task, .isFinshed=${task.isFinished}")
                // The listener detaches on its first tick, so it reports at most once.
                timer.onTick.remove(this)
                val manufacturer = DeviceInfo.getManufacturer()
                val model = DeviceInfo.getModel()
                // Reporting is skipped for one manufacturer value and one model value, and when
                // the config disables launch-stuck reports.
                if ("TrendMicro" != manufacturer && "vivo X9" != model && !AppConfig.isLaunchStuckReportDisabled) {
                    ErrorReporter.let {
                        it.putBoolean("preloadTask.isFinished", isFinished)
                        it.putBoolean("preloadTask.isCancelled", isCancelled)
                        it.putString("preloadTask.error", error?.toString())
                        it.report(IllegalStateException("Launch stuck"))
                    }
                }
            }
        })
        // Started only while the window is running; otherwise windowStart starts it later.
        if (!window.isStopped()) {
            timer.start()
        }
        this.launchStuckTimer = timer

        // Wraps the shared model load task so this preload includes it; when it finishes,
        // onModelLoaded picks the initial location and then runs the subclass hook.
        val loadTask = DelegatingTask(YoModel.loadTask)
        loadTask.setOnFinishCallbackFun { onModelLoaded() }
        add(loadTask)
    }


    override fun doStart() {
        super.doStart()
        if (AppWindowBase.DEBUG) {
            p("Window.preload(), role=" + window.getRole())
        }
        // A second start is reported and ignored, so the first preload stays in charge.
        if (window.isPreloadStarted()) {
            ErrorReporter.report(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.setPreloadStarted(true)
    }

    val landscape: Landscape
        get() = checkNotNull(landscapeLoadTask).landscape

    fun glStart() {
        window.setStageCreated(true)
        // Host and stage are made here, so glStart must run before glOnLocationKnown and
        // loadLandscape, which use the host, landscapeContext and glPreloadTask.
        window.setHost(createHost(window.getName()))
        val host = window.getHost()
        val stage = host.getStage()
        stage.setName("App stage")
        stage.setBackgroundColor(1146545)
        val task = createUiAtlasTask()
        uiAtlasTask = task

        // The context joins the stage renderer with the window's moment model, then receives the
        // UI load task and an egg hunt model built from the options JSON.
        landscapeContext = LandscapeContext(window.getHost().getStage().renderer, window.getModel().getMomentModel())
        landscapeContext.setUiLoadTask(uiAtlasTask)
        landscapeContext.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)
        val callback = locationLoadedCallback
        callback?.invoke(landscapeContext)

        LandscapeView.initialize()
        val waitScreenController = WaitScreenController(host.getSurface())
        waitScreenController.debugName = "WaitScreenController.App"
        host.setWaitScreenController(waitScreenController)
        val waitScreen = waitScreenController.getScreen()
        waitScreen.setMode(window.getRole())
        stage.addChild(waitScreen)
        waitScreen.setVisible(true)
        waitScreenController.start()

        // Groups stage assets, the UI atlas, the location wait and later the landscape task;
        // loadLandscape checks that it is still running before adding to it.
        glPreloadTask = AsyncTask().also { it.setName("glPreloadTask") }
        glPreloadTask.add(stage.getAssets().createLoadTask())

        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)
        // Finished once the location is known on the GL side
        glWaitLocationSelection = ManualTask().also { it.setName("glLocationSelectedTask") }
        glPreloadTask.add(glWaitLocationSelection)
        // Started now, but completed only by onGlLocationReady.
        glWaitLocationSelection.start()
        add(glPreloadTask)
        // If loadLocation ran before the stage existed, it could not post glOnLocationKnown, so
        // the call is made here instead.
        if (locationSelected) {
            glOnLocationKnown()
        }
    }

    private fun glOnUiLoadFinish() {
        val host = window.getHost()
        val waitScreen = host.getWaitScreenController().getScreen()
        if (uiAtlasTask.isCancelled) {
            return
        }
        val atlas = uiAtlasTask.getAtlas()
        val stage = host.getStage()
        stage.setUiAtlas(atlas)
        val uiManager = stage.getUiManager()
        uiManager.setTheme(SkinBuilder(uiManager))
        val page = waitScreen.createPage()
        // When the UI finishes first, locationId is still unset; glOnLocationKnown sets it on the
        // current page later.
        if (::locationId.isInitialized) {
            page.setLocationId(locationId)
        }
        waitScreen.setPage(page)
        // Throws if no GL thread exists; its loop starts only after the atlas and theme are in
        // place.
        val glThreadController = checkNotNull(Threads.getGlThread())
        glThreadController.getLoop().start()
        stage.setBackgroundColor(0)
        // Queued on the surface and then moved to the main thread, where uiReadyMonitor is
        // signalled unless the window was disposed in the meantime.
        host.getSurface().queueEvent(object : Runnable {
            override fun run() {
                Threads.getMainThread().execute {
                    if (!window.isDisposed()) {
                        window.uiReadyMonitor.signal()
                    }
                }
            }
        })
    }

    private fun glOnLocationKnown() {
        if (isFinished) return
        // Both glStart and the post from loadLocation can reach this point; only the first call
        // proceeds, and the second is reported.
        if (glLocationKnown) {
            ErrorReporter.report(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        glLocationKnown = true
        window.getHost().getWaitScreenController().getScreen().getCurrentPage()?.setLocationId(locationId)
        // Selection in the window model completes through a callback, which continues only while
        // the preload is unfinished.
        window.getModel().getLocation().select(locationId) {
            if (isFinished) {
                return@select
            }
            onGlLocationReady()
        }
    }

    private fun onGlLocationReady() {
        val model = window.getModel()
        // A selected location must have info, otherwise loading fails with both the raw and the
        // resolved ids in the message.
        if (model.getLocation().getInfo() == null) {
            throw RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getId() + ", resolvedLocationId=" + model.getLocation().getResolvedId())
        }
        val role = window.getRole()
        // Egg hunt requires hasFeature(4), the context's isEggHuntAllowed, a role other than 2 or
        // 3, and neither egg hunt nor events disabled in the config.
        landscapeContext.eggHuntModel.isEnabled =
            landscapeContext.model.options.hasFeature(4) && landscapeContext.isEggHuntAllowed() && role != 3 && role != 2 && !AppConfig.isEggHuntDisabled && !AppConfig.isEventsDisabled
        // A native landscape id that the provider cannot find is replaced by the default landscape
        // id.
        if (NativeLandscapeIds.isNative(landscapeId) && landscapeContext.getLandscapeProvider().find(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
        }
        loadLandscape(landscapeId, false)
        // Marked done only after the landscape task is added, so glPreloadTask then waits on that
        // task.
        glWaitLocationSelection.done()
    }

    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished) return
        // Restarts a stopped stuck timer while the window is active, giving the rest of the load a
        // fresh timeout.
        if (!launchStuckTimer.isRunning() && !window.isStopped()) {
            p("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.stop()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        p(
            "onFirstLocationKnown(), " + (if (info == null) "info=null" else ("location: " + info.name + ", id=" + info.id))
        )
        // info may be null when detection found nothing; it is stored and committed either way
        // before "#home" is loaded.
        locationManager.setFirstLocationInfo(info)
        locationManager.commit()
        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)
        // Found or not found is decided by whether a fixed home exists after the commit, not by
        // info.
        analytics.logEvent(if (locationManager.getFixedHome() != null) "geo_location_found" else "geo_location_not_found", null)
        var params = HashMap<String, Any?>()
        params["found"] = formatBoolean(locationManager.getFixedHome() != null)
        analytics.logEvent("geo_location_result", params)
        params = HashMap()
        params["result"] = formatBoolean(locationManager.isGeoLocationEnabled())
        analytics.logEvent("geo_location_enabled", params)
        loadLocation("#home")
    }

    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        p("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo())
        // IP detection starts only when there is no IP info and none is in progress; for role 3 a
        // running IP task is also added to this preload.
        if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationDetecting()) {
            val ipTask = locationManager.detectIpLocation()
            if (window.getRole() == 3 && ipTask.isRunning) {
                add(ipTask, true)
            }
        }
        val task = createLocationTask()
        // With no detection task, the first location is treated as known without info.
        if (task == null) {
            onFirstLocationKnown(null)
        } else {
            add(task, true)
        }
    }

    /**
     * Returns a location-detection task to add to this preload, or null to go on at once with no
     * location info.
     */
    protected abstract fun createLocationTask(): Task?

    protected open fun onAfterModelLoad() {

    }

    private fun onModelLoaded() {
        selectInitialLocation()
        onAfterModelLoad()
    }

    /**
     * Launch arguments win; otherwise role 2 forces "#home", a "#home" selection without a fixed
     * home goes to detection, and any other id loads directly.
     */
    private fun selectInitialLocation() {
        val locationManager = YoModel.locationManager
        val requestedId = window.launchArgs?.locationId
        if (requestedId != null) {
            selectRequestedLocation(requestedId)
            return
        }
        if (window.getRole() == 2) {
            locationManager.selectLocation("#home", true)
        }
        val selectedId = locationManager.getSelectedId()
        if ("#home" == selectedId && locationManager.getFixedHome() == null) {
            onFirstLocationMissing()
            return
        }
        loadLocation(selectedId)
    }

    private fun selectRequestedLocation(locationId: String) {
        val locationManager = YoModel.locationManager
        // checkNotNull throws if the id cannot be resolved. The raw id is selected, and the
        // resolved id is used to look up and request info.
        val resolvedId = locationManager.resolveId(locationId)
        checkNotNull(resolvedId)
        locationManager.selectLocation(locationId, "#home" == locationId)
        locationManager.commit()
        if (LocationInfoCollection.find(resolvedId) != null) {
            // Location info is already known
            loadLocation(locationId)
            return
        }
        // Info is fetched first, and locationLoadListener loads the location when the request
        // ends.
        val request = LocationInfoRequest(resolvedId)
        request.source = "app"
        add(LocationInfoLoadTask(request).also {
            it.onFinishSignal.addOnce(locationLoadListener)
        }, true)
    }

    protected fun loadLocation(locationId: String) {
        Threads.getMainThread().assertThread()
        this.locationId = locationId
        val lastSessionTime = AppOptions.getLastSessionTime()
        // Example: last session at T and now T+150000 ms gives 150000 > 120000, so "#home"
        // replaces the requested id. A stored 0 never triggers this.
        if (lastSessionTime != 0L && TimeUtil.now() - lastSessionTime > 120000L) {
            this.locationId = "#home"
            val model = YoModel
            // "#home" is selected too, so the selected location and the loaded one agree.
            model.locationManager.selectLocation(this.locationId, true)
            model.locationManager.commit()
        }
        locationSelected = true
        // A new watcher is made per call and added to this task, so the preload also waits on the
        // landscape load for this location.
        mainLoadLandscapeTask = ManualTask()
        mainLoadLandscapeTask.setName("Load Landscape watcher")
        mainLoadLandscapeTask.setRestartAllowed(true)
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        val foundId = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // For "#random", seeCurrent is called on the random controller before the id is resolved
        // to a concrete landscape.
        if (foundId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        landscapeId = landscapeManager.resolveLandscapeId(foundId)
        // Before glStart there is no stage; glStart then calls glOnLocationKnown itself because
        // locationSelected is now true.
        if (window.isStageCreated()) {
            window.getThreadController().post {
                if (isFinished) {
                    return@post
                }
                glOnLocationKnown()
            }
        }
    }

    fun windowStop() {
        p("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    fun getWindow(): AppWindowBase {
        return window
    }

    fun setLocationLoadedCallback(callback: ((LandscapeContext) -> Unit)?) {
        locationLoadedCallback = callback
    }

    protected fun setWindowStarted(started: Boolean) {
        windowStarted = started
    }

    fun loadLandscape(landscapeId: String, preloaded: Boolean) {
        // Must run on the window thread, after glStart created landscapeContext and while
        // glPreloadTask is still running, otherwise check throws.
        window.getThreadController().assertThread()
        val task = LandscapeTaskFactory.create(landscapeContext, landscapeId)
        // preloaded goes to the listener, which sets landscapeContext.isPreloaded only when the
        // load also succeeded.
        task.onFinishCallback = LandscapeLoadListener(task, this, preloaded, landscapeId)
        landscapeLoadTask = task
        check(glPreloadTask.isRunning)
        glPreloadTask.add(task, true)
    }

    protected fun createGeoLocationTask(): Task {
        val monitor = YoModel.locationManager.getGeoLocationMonitor()
        monitor.begin()
        val task = GeoLocationRequestTask(monitor)
        task.isAutoDetect = true
        task.onFinishSignal.add(geoLocationListener)
        task.timeoutMs = 5000L
        if (window.getRole() == 3) {
            task.timeoutMs = 20000L
        }
        return task
    }

    /**
     * Finish listener for one landscape task: it records the preload flag, hands completion to the
     * main thread and disposes the task.
     */
    class LandscapeLoadListener(
        private val task: LandscapeLoadTask,
        private val preloadTask: WindowPreloadTask,
        private val preloaded: Boolean,
        private val landscapeId: String
    ) : Task.FinishListener {
        private fun finishMainLoad(owner: WindowPreloadTask) {
            if (owner.isFinished) {
                return
            }
            // A cancelled watcher is left as it is; otherwise done() completes the main-side wait.
            if (!owner.mainLoadLandscapeTask.isCancelled) {
                owner.mainLoadLandscapeTask.done()
            }
        }

        override fun onFinish(event: TaskEvent) {
            // A load error is only logged; the watcher is completed either way.
            val error = task.error
            if (error != null) {
                severe(landscapeId + ", Landscape load error: " + error.details)
            }
            preloadTask.landscapeContext.isPreloaded = preloaded && task.isSuccess
            // Completion is posted to the main thread, which owns mainLoadLandscapeTask; the task
            // is disposed right after posting.
            Threads.getMainThread().post { finishMainLoad(preloadTask) }
            task.dispose()
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        p("PreloadTask.doFinish()")
        // The timer is stopped only if this task had started.
        if (isStarted) {
            launchStuckTimer.stop()
        }
        window.onPreloadFinish()
    }

    fun windowStart() {
        p("PreloadTask.windowStart()")
        // Once windowStarted is true, the stuck timer is not restarted here.
        if (windowStarted) {
            return
        }
        launchStuckTimer.stop()
        launchStuckTimer.start()
    }

    protected abstract fun createHost(name: String): GameHost

    /**
     * Chooses the atlas path and scale for the current density, and attaches a tutorial texture
     * load as a subtask.
     */
    private fun createUiAtlasTask(): ResourceRenderer {
        val surface = window.getHost().getSurface()
        val task = ResourceRenderer(
            surface,
            SkinBuilder.getAtlasPath(ResourceAtlas.getDensity()),
            SkinBuilder.getAtlasScale(ResourceAtlas.getDensity())
        )
        task.setName("App.uiLoadTask")

        val tutorialTask = TextureLoadTask(surface, "ui/tutorial", 2)
        // The texture is stored on the window only on success, so a failure leaves tutorialTexture
        // unchanged.
        tutorialTask.setOnFinishCallbackFun {
            if (tutorialTask.isSuccess) {
                window.tutorialTexture = tutorialTask.requireTexture()
            }
        }
        task.add(tutorialTask)
        return task
    }

}
