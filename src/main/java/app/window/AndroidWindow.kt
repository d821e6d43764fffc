/*
 * Connects the shared window logic to an Android fragment, view and context. It creates the
 * Android banner, popup ad, guide and config objects, reacts to lifecycle hooks from the base
 * class, and forwards back presses, intents and image picks. Work moves between two threads: UI
 * actions run on the main thread, GL-side work is posted through getThreadController(), and
 * results return via Threads.getMainThread().post. When a landscape becomes ready,
 * onLandscapeReady runs one-time option upgrades, refreshes stale weather, may show a splash ad,
 * and then dispatches landscapeReadySignal. The fragment must be assigned before anything reads
 * it, and onDestroyed releases the ad controllers, wizard, GL view and sound player this window
 * owns.
 */
package app.window

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import me.AppWindowBase
import base.ConfigModel
import base.ImageRequest
import bitmap.BitmapManager
import errors.ErrorReporter
import glview.AndroidGlView
import guide.AndroidGuideController
import guide.LandscapeTrialGuide
import guide.GuideController
import host.HostState
import i18n.Localization
import loading.LandscapeLoadCallback
import main.IntentUtils
import main.MainFragment
import main.StateStore
import preload.PreloadResultHandler
import yo.lib.mp.gl.landscape.context.LandscapeContext
import rs.core.event.Signal
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import platform.AppConfig
import platform.Threads
import sound.MusicPlayer
import sync.SyncTask
import time.TimeUtil
import tips.GuideWindowController
import welcome.Wizard
import wizard.WizardAction
import wizard.WizardController
import yo.activity.MainActivity
import yo.app.HostDelegate
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.options.GeneralOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions

/**
 * Subclasses supply landscape loading, layout updates and command handling. The constructor
 * registers a HostDelegate and a fresh StateStore before any other member is used.
 */
abstract class AndroidWindow(context: Context, val androidView: View, name: String) : AppWindowBase(
    name
) {
    /**
     * Assigned by subclasses. Reading it before assignment throws, which affects activity,
     * dialogs, popup ad creation, back handling and wizard start.
     */
    lateinit var fragment: Fragment
        protected set
    lateinit var container: ViewGroup
    private var hostLoaded = false
    /**
     * Set from outside through setSplashAdPending. onLandscapeReady shows the splash ad only while
     * this is true, and showPsiAd clears it so the ad is not shown twice.
     */
    private var splashAdPending = false
    /**
     * Created lazily by guideWindowController on first access and then reused.
     */
    private var guideWindowControllerInstance: GuideWindowController? = null
    private var wizard: Wizard? = null
    /**
     * Created lazily by requirePopupAdController. onDestroyed releases it and sets it to null, so
     * showPopupAd does nothing after that.
     */
    private var popupAdController: PopupAdController? = null
    val context: Context
    val hostLoadedSignal: Signal = Signal()
    /**
     * Dispatched by notifyResumed; this class adds no listener of its own.
     */
    private val resumeSignal: Signal = Signal()

    // Weather refresh on entrance is skipped until this time; -1 when not set.
    private var ignoreUntilMs: Long = -1L

    init {
        this.context = context
        setHostDelegate(HostDelegate(this))
        stateStore = StateStore()
    }

    /**
     * One shared empty callback is passed to the ad dialogs rather than a new lambda each time.
     */
    private val noopAction: () -> Unit = { }
    /**
     * Kept as a field so that onDestroyed removes the very same object it added to
     * licenseManager.onChange. A fresh lambda would be a different object.
     */
    private val licenseChangeAction: () -> Unit = { onLicenseChanged() }
    private val wizardListener = WizardListener()

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached to an
     * activity.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    private val glView get() = getHost()

    /**
     * The cast throws ClassCastException if the host is not an AndroidGlView.
     */
    val androidGlView: AndroidGlView
        get() = glView as AndroidGlView

    val guideWindowController: GuideWindowController
        get() {
            var controller = guideWindowControllerInstance
            if (controller == null) {
                controller = GuideWindowController(this)
                guideWindowControllerInstance = controller
            }
            return controller
        }

    abstract fun loadLandscapes(landscapeIds: Array<String>, callback: LandscapeLoadCallback)

    override fun createGuideController(): GuideController {
        return AndroidGuideController(this)
    }

    fun refreshUi() {
        updateLayout()
    }

    protected abstract fun updateLayout()

    abstract fun handleCommand(command: Int)

    override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", context, androidView)
    }

    override fun createConfigModel(): ConfigModel {
        return AndroidConfigModel(this)
    }

    override fun createPopupAdController(): NativePopupAdController {
        // Requires the fragment to be a MainFragment; any other fragment throws ClassCastException
        // here.
        val fragmentCompat = fragment as MainFragment
        return AndroidSimpleNativePopupAdController(fragmentCompat)
    }

    private fun requirePopupAdController(): PopupAdController {
        var controller = popupAdController
        if (controller == null) {
            controller = PopupAdController(this)
            popupAdController = controller
        }
        return controller
    }

    fun setSplashAdPending(pending: Boolean) {
        splashAdPending = pending
    }

    /**
     * Records the display time first, which restarts the isPsiDisplayDue cooldown, and clears the
     * pending flag. A loaded native splash ad takes priority. Otherwise, unless
     * isTemporaryUnlimitedRu() is true, the interstitial is shown and the buy-unlimited timestamp
     * is stored, which shouldSkipSplashAd later uses as a cooldown.
     */
    private fun showPsiAd() {
        val adsSettings = AdsSettings
        adsSettings.timestampPsiDisplay()
        splashAdPending = false
        if (YoModel.ad.nativeSplashOwner.isLoaded()) {
            // requireNotNull throws if nativePopupAdController has not been created by the base
            // class.
            val popupAdController = requireNotNull(nativePopupAdController)
            popupAdController.openDialog(noopAction)
        } else if (!YoModel.licenseManager.isTemporaryUnlimitedRu()) {
            val popupAdController = requirePopupAdController()
            val action = noopAction
            popupAdController.showYoInterstitial { runAction(action) }
            adsSettings.timestampPsiBuyUnlimited()
        }
    }

    private fun runAction(action: () -> Unit) {
        action()
    }

    /**
     * Skip only closes the dialog; Save starts the save-landscape wizard through saveLandscape.
     */
    fun showSaveLandscapeDialog() {
        val builder = AlertDialog.Builder(fragment.requireContext())
        val title = Localization.translate("Would you like to save the landscape?")
        builder.setMessage(Localization.translate("Keep the landscape even if YoWindow is uninstalled."))
        builder.setTitle(title)
        builder.setNegativeButton(Localization.translate("Skip"), null)
        builder.setPositiveButton(Localization.translate("Save") + "...") { dialog, actionButton ->
            saveLandscape(dialog, actionButton)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The dialog and button arguments are ignored. When the wizard finishes, WizardListener may
     * start a sync.
     */
    private fun saveLandscape(dialog: DialogInterface, actionButton: Int) {
        val wizardController = WizardController(fragment, (fragment as MainFragment).wizardHost)
        wizardController.onFinish.subscribe(wizardListener)
        wizardController.start(WizardAction.SAVE_LANDSCAPE)
    }

    /**
     * Reads the count on the calling thread and applies it on the thread controller's thread.
     * applyLimitedDays drops the value if the window was disposed in between.
     */
    private fun updateLimitedDays() {
        val limitedDays = YoModel.licenseManager.getLimitedDaysCount()
        getThreadController().post { applyLimitedDays(limitedDays) }
    }

    private fun applyLimitedDays(count: Int) {
        if (isDisposed()) return
        uiStage.forecastPanelController.getOrCreateView().setLimitedDaysCount(count)
    }

    override fun onLandscapeReady() {
        // Must run on the main thread; assertThread enforces this.
        Threads.getMainThread().assertThread()
        // In mode 2 the sound player takes its volume from the music player.
        if (mode == 2) {
            val volume = MusicPlayer.instance.volume
            soundPlayer.setVolume(volume)
        }
        updateLimitedDays()
        // Added here and removed in onDestroyed. Each license change re-applies limited days and
        // invalidates the GL screen through onLicenseChanged.
        YoModel.licenseManager.onChange.add(licenseChangeAction)
        refreshWeatherIfNeeded()
        val options = GeneralOptions
        // One-time upgrade that runs only when previousVersion is below 461 and the flag is unset.
        // The flag is saved before the discard so later starts skip it.
        if (options.previousVersion < 461 && !options.isDigestsDiscarded()) {
            options.setDigestsDiscarded(true)
            discardAllDigests()
        }
        // A second one-time discard, gated on previousVersion below 535. For example, a
        // previousVersion of 400 with neither flag set runs both discards in the same call.
        if (options.previousVersion < 535 && !options.isRegionsUpgraded()) {
            log("Upgrading regions")
            options.setRegionsUpgraded(true)
            discardAllDigests()
        }
        if (mode == 1 && !DebugOptions.isSplashAdsDisabled()) {
            requirePopupAdController().start()
        }
        // The splash ad needs the pending flag, must not be in the alarm or landscape trial UI,
        // and must not be vetoed by shouldSkipSplashAd.
        if (splashAdPending && !isFrontAlarmUi() && !isLandscapeTrialUi() && !shouldSkipSplashAd()) {
            showPsiAd()
        }
        // Dispatched last, after the upgrades and the ad decision have run.
        landscapeReadySignal.dispatch()
    }

    /**
     * Checks run in order. The debug flag, or an active guide in mode 1, always skips. A loaded
     * native splash ad then overrides the cooldown. Otherwise the ad is skipped while within
     * psi_buy_unlimited_timeout_sec of the last buy-unlimited prompt; for example, a timestamp of
     * 1000000 ms with a 600 s timeout skips until now reaches 1600000 ms.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled()) {
            return true
        }
        if (mode == 1 && guideController.currentGuide != null) {
            return true
        }
        if (YoModel.ad.nativeSplashOwner.isLoaded()) {
            return false
        }
        val popupTimestamp = AdsSettings.psiBuyUnlimitedTimestamp
        val popupTimeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
        if (!TimeUtil.isUnset(popupTimestamp) && TimeUtil.now() < popupTimestamp + popupTimeoutSec * 1000L) {
            return true
        }
        return false
    }

    override fun onContentStart() {
        androidGlView.surfaceView.onResume()
        soundPlayer.setPaused(false)
    }

    /**
     * Sound pauses at once. The GL surface pause goes through the thread controller and then back
     * to the main thread, and is skipped if the window is disposed in between.
     */
    override fun onContentStop() {
        soundPlayer.setPaused(true)
        getThreadController().post { pauseGlIfVisible() }
    }

    /**
     * Clears an expired suppression window, then refreshes weather if running. For example, an
     * intent at time t sets ignoreUntilMs to t+300000. A call at t+200000 keeps it and refreshes
     * nothing, while a call at t+400000 clears it and refreshes.
     */
    override fun onResumeAudio() {
        if (ignoreUntilMs != -1L && TimeUtil.now() > ignoreUntilMs) {
            ignoreUntilMs = -1L
        }
        if (isRunning()) {
            refreshWeatherIfNeeded()
        }
    }

    override fun onPauseAudio() {}

    /**
     * The toggle reads and flips the home controller's guide mode on the thread controller's
     * thread.
     */
    fun toggleGuideMode() {
        getThreadController().post { doToggleGuideMode() }
    }

    private fun doToggleGuideMode() {
        androidGlView.homeController.setGuideModeEnabled(!androidGlView.homeController.isGuideModeEnabled())
    }

    /**
     * Refreshes stale current weather and forecast unless a recent intent suppressed it.
     */
    private fun refreshWeatherIfNeeded() {
        // Any set value blocks the refresh; only onResumeAudio clears an expired one.
        if (ignoreUntilMs != -1L) return
        downloadCurrentWeatherIfStale()
        downloadForecastIfStale()
    }

    /**
     * Returns true only in portrait orientation.
     */
    override fun isReadyToRun(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    override fun onDestroyed() {
        if (AppWindowBase.logEnabled) log("YoWindow.dispose(), this=$this")
        // When the UI is not in progress, only the license listener is removed before the base
        // dispose. Otherwise the UI stage, wizard, ad controllers, loading sprite, GL view and
        // sound player are released first.
        if (!isUiProgressing()) {
            YoModel.licenseManager.onChange.remove(licenseChangeAction)
            super.onDestroyed()
            return
        }
        if (hasGlView()) {
            uiStage.dispose()
        }
        wizard?.dispose()
        wizard = null
        popupAdController?.dispose()
        popupAdController = null
        nativePopupAdController?.dispose()
        setNativePopupAdController(null)
        loadingSprite?.dispose()
        loadingSprite = null
        YoModel.licenseManager.onChange.remove(licenseChangeAction)
        if (hasGlView()) {
            androidGlView.dispose()
        }
        if (hasSoundPlayer()) {
            soundPlayer.dispose()
        }
        // Queued after all releases so the later check sees what is left once the GL view and
        // stage are disposed.
        scheduleBitmapCheck()
        super.onDestroyed()
    }

    /**
     * Reports bitmaps still held by BitmapManager after dispose, when the debug flag is set.
     */
    private fun scheduleBitmapCheck() {
        // runLater defers the check on the main thread instead of running it inside onDestroyed.
        Threads.getMainThread().runLater { checkBitmapLeaks() }
    }

    private fun checkBitmapLeaks() {
        // Reports only in debug builds and when the host is not shutting down. The dump is both
        // logged and attached to the error report before severe is raised.
        if (AppConfig.isDebug && !HostState.instance.isShuttingDown() && BitmapManager.hasItems()) {
            log(
                """
        BitmapManager...
        ${BitmapManager.dumpItems()}
        """.trimIndent()
            )
            ErrorReporter.putString("items", BitmapManager.dumpItems())
            severe("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    /**
     * True when no display was recorded, or the psi_display_timeout_sec cooldown has fully passed.
     * For example, a last display at 5000000 ms with a 3600 s timeout becomes due once now exceeds
     * 8600000 ms.
     */
    val isPsiDisplayDue: Boolean
        get() {
            val currentTimeMs = TimeUtil.now()
            val cooldownTimeSec = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
            val psiDisplayTimestamp = AdsSettings.psiDisplayTimestamp
            return TimeUtil.isUnset(psiDisplayTimestamp) || currentTimeMs > psiDisplayTimestamp + cooldownTimeSec * 1000L
        }

    /**
     * Discards the digests of all locations.
     */
    private fun discardAllDigests() {
        log("YoWindow.discardDigestsForAllLocations()...")
        // Each registered location's digest is discarded, then the registry is cleared.
        val all = LocationRegistry.getAll()
        for (entry in all) {
            val container = entry.value
            val digest = container.digest
            log("digest discarded: " + digest.id + ", " + digest.name)
            digest.discard()
        }
        LocationRegistry.clear()
    }

    private fun onPreloadResult(landscapeContext: LandscapeContext) {
        PreloadResultHandler.instance.handle(landscapeContext)
    }

    override fun onLandscapeSetup() {
        // checkNotNull throws if preloadTask is unset. A missing UI atlas is only reported, but a
        // null landscape info throws IllegalStateException through error(), with the disposed and
        // initialised state included.
        val task = checkNotNull(preloadTask)
        if (task.uiAtlasTask.getAtlas() == null) {
            severe("uiAtlas is null")
            ErrorReporter.report(IllegalStateException("uiAtlas is null"))
        }
        val landscape = task.landscape
        if (landscape.info == null) {
            val disposed = landscape.isDisposed
            val initialised = landscape.isInitialised()
            error(
                "landscape.info is null, landscape=" + landscape
                        + ", landscape.isDisposed()=" + disposed
                        + ", landscape.isInitialised()=" + initialised
            )
        }
        // Routes landscape selection to the trial guide and alarm clicks to the alarm list.
        val homeController = getHost().homeController
        homeController.setOnLandscapeSelected { landscapeId: String, isUserAction: Boolean ->
            onLandscapeSelected(landscapeId, isUserAction)
        }
        homeController.onAlarmClick.add { scheduleAlarmList() }
        if (AppConfig.isGuideEnabled) {
            guideWindowController.start()
        }
    }

    private fun scheduleAlarmList() {
        // The activity launch is posted to the main thread instead of running inside the click
        // callback.
        Threads.getMainThread().post { openAlarmList() }
    }

    private fun openAlarmList() {
        val intent = Intent(context, AlarmListActivity::class.java)
        // If the alarm list is already in the task, the activities above it are closed rather than
        // stacking another copy on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * isUserAction is passed on as isFirstTrial, and only MainFragment hosts show the guide.
     */
    private fun onLandscapeSelected(landscapeId: String, isUserAction: Boolean) {
        if (fragment is MainFragment) {
            showLandscapeTrialGuide(landscapeId, isUserAction)
        }
    }

    private fun showLandscapeTrialGuide(landscapeId: String, isFirstTrial: Boolean) {
        // Throws if the id is unknown to LandscapeInfoCollection, and requires guideController to
        // be an AndroidGuideController.
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val controller = guideController as AndroidGuideController
        val guide = LandscapeTrialGuide(controller, info.id)
        guide.isFirstTrial = isFirstTrial
        controller.show(guide)
    }

    /**
     * The disposed check happens on the thread controller's thread before the hop back to the main
     * thread that pauses the surface.
     */
    private fun pauseGlIfVisible() {
        if (isDisposed()) return
        Threads.getMainThread().post { pauseGlView() }
    }

    private fun pauseGlView() {
        androidGlView.surfaceView.onPause()
    }

    /**
     * Downloads current weather if timeout met from last update.
     */
    private fun downloadCurrentWeatherIfStale() {
        // A value of -1 from remote config disables the check, and a loader that never loaded is
        // skipped. A load starts only when more than timeout ms have passed; for example, a
        // timeout of 600000, a last load at 1000000 and now at 1700000 gives 700000 > 600000, so a
        // task starts.
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (timeout == -1L) return
        val weatherLoader = getModel().getMomentModel().weather.currentLoader
        val now: Long = TimeUtil.now()
        val timestamp = weatherLoader.lastLoadTime
        if (TimeUtil.isUnset(timestamp)) return
        if (timeout < now - timestamp) {
            val task = weatherLoader.createLoadTask(false, 300000L, false)
            task.start()
        }
    }

    /**
     * Downloads forecast if timeout met from last update.
     */
    private fun downloadForecastIfStale() {
        // Applies the same staleness rule as current weather, but to the forecast loader with its
        // own remote timeout.
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) return
        val weatherLoader = getModel().getMomentModel().weather.forecastLoader
        val now: Long = TimeUtil.now()
        val timestamp = weatherLoader.lastLoadTime
        if (TimeUtil.isUnset(timestamp)) return
        if (timeout < now - timestamp) {
            weatherLoader.createLoadTask(false, 300000L, false).start()
        }
    }

    fun onBackPressed(callback: (Boolean) -> Unit) {
        // Must be called on the main thread; the callback gets true when the back press was
        // consumed. While running, overlays are tried first, then the edit-landscape controller.
        // Otherwise the editor check runs on the thread controller and the answer is posted back,
        // so the callback runs later rather than inline.
        Threads.getMainThread().assertThread()
        if (isRunning() && overlayController.handleBack()) {
            callback(true)
            return
        }
        if (screenMode == AppWindowBase.ScreenMode.EDIT_LANDSCAPE) {
            callback(editLandscapeController.onBackAction())
            return
        }
        getThreadController().post { handleBackAction(callback) }
    }

    private fun handleBackAction(callback: (Boolean) -> Unit) {
        val editor = glView.screen.landscapePanel.editor
        // Closing an open landscape editor counts as consuming the back press.
        if (editor.isOpen()) {
            editor.close()
            Threads.getMainThread().post { invokeWithTrue(callback) }
            return
        }
        Threads.getMainThread().post { invokeWithFalse(callback) }
    }

    private fun invokeWithTrue(callback: (Boolean) -> Unit) {
        callback(true)
    }

    private fun invokeWithFalse(callback: (Boolean) -> Unit) {
        callback(false)
    }

    fun onNewIntent(intent: Intent) {
        // Every new intent resets the suppression window. Only an intent with fresh weather
        // suppresses entrance refreshes, for the next 300000 ms (five minutes).
        ignoreUntilMs = -1L
        if (IntentUtils.hasFreshWeather(intent)) {
            ignoreUntilMs = TimeUtil.now() + 300000L
        }
    }

    override fun onGameUpdate() {
        log("AndroidWindow.doCreate(), before create preload task")
        // Each location context that the preload task loads is passed to PreloadResultHandler.
        val task = AndroidPreloadTask(this)
        task.setLocationLoadedCallback { landscapeContext: LandscapeContext -> onPreloadResult(landscapeContext) }
        runPreloadTask(task)
    }

    /**
     * Re-applies limited days, then invalidates the GL screen on the thread controller unless the
     * window was disposed.
     */
    private fun onHostReady() {
        updateLimitedDays()
        getThreadController().post(object : Runnable {
            override fun run() {
                if (isDisposed()) return
                androidGlView.screen.invalidate()
            }
        })
    }

    private fun onLicenseChanged() {
        if (isDisposed()) return
        onHostReady()
    }

    override fun handleNativeAction(imageSource: ImageRequest.ImageSource) {
        // Fragments other than MainFragment ignore the request, and any source other than Primary
        // or Secondary does nothing.
        val mainFragment = fragment as? MainFragment ?: return
        if (imageSource == ImageRequest.ImageSource.Primary) {
            mainFragment.pickFromPrimarySource()
        } else if (imageSource == ImageRequest.ImageSource.Secondary) {
            mainFragment.pickFromSecondarySource()
        }
    }

    // Counts down the trial days of the current premium landscape and shows the trial guide when due.
    override fun doNotifyLandscapeTrialIfRequired() {
        // Skipped in mode 2, outside a MainFragment, and for the random landscape. An id missing
        // from the collection is reported rather than thrown.
        if (mode != 2 && fragment is MainFragment) {
            val model = YoModel
            val locationManager = model.locationManager
            val landscapeManager = model.landscapeManager
            val licenseManager = model.licenseManager
            val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationManager.getSelectedId())
            if (landscapeId == "#random") {
                return
            }
            val resolvedId = model.landscapeManager.resolveLandscapeId(landscapeId)
            val info = LandscapeInfoCollection.getOrNull(resolvedId)
            if (info == null) {
                val reporter = ErrorReporter
                reporter.putString("landscapeId", resolvedId)
                reporter.report(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
                return
            }
            // Counting applies only to free licenses on premium landscapes that are not native, or
            // not all allowed, unless landscape locking is disabled by a debug option.
            if (licenseManager.isFree() && info.isPremium()
                && (!info.isNative() || !licenseManager.allNativeLandscapesAllowed())
                && !DebugOptions.isLandscapesLockingDisabled()
            ) {
                // An exhausted trial with a recorded timestamp returns here, so the guide is not
                // shown again.
                if (info.trialDaysCounter == 0 && !TimeUtil.isUnset(info.trialTimestamp)) {
                    return
                }
                var trialDaysCounter = info.trialDaysCounter
                var notify = false
                // A negative counter is reported and clamped to 0, which then makes shouldNotify
                // true.
                if (trialDaysCounter < 0) {
                    ErrorReporter.report(IllegalStateException("trialDaysCounter is negative, fixed"))
                    trialDaysCounter = 0
                }
                val trialTimestamp = info.trialTimestamp
                val now = TimeUtil.now()
                // A day is counted down only after more than 86400000 ms (one day) since the
                // stored timestamp, and the timestamp moves to now. For example, a counter of 3
                // after 25 hours becomes 2 and notifies unless the trial is rewarded; a counter of
                // 1 becomes 0 and notifies through shouldNotify.
                if (!TimeUtil.isUnset(trialTimestamp)) {
                    if (now - trialTimestamp > 86400000L && trialDaysCounter > 0) {
                        trialDaysCounter--
                        info.trialDaysCounter = trialDaysCounter
                        info.trialTimestamp = now
                        if (trialDaysCounter != 0 && !info.isRewardedTrial()) {
                            notify = true
                        }
                    }
                } else {
                    // With no timestamp this is the first sighting, so it notifies and the trial
                    // clock starts below.
                    notify = true
                }
                // A timestamp in the future is reset to now; otherwise now minus the timestamp
                // would stay negative and the day count would stall.
                if (TimeUtil.isUnset(trialTimestamp) || trialTimestamp > now) {
                    info.trialTimestamp = now
                }
                info.trialDaysCounter = trialDaysCounter
                info.apply()
                val shouldNotify = trialDaysCounter == 0 || notify
                log(
                    (if (info.hasManifest) info.manifest.name else "?") + ", oldTimestamp="
                            + TimeUtil.format(trialTimestamp) + ", trialDaysCounter=" + info.trialDaysCounter
                            + ", notify=" + shouldNotify
                )
                if (shouldNotify) {
                    // Uses the timestamp read before the update, so isFirstTrial is true only when
                    // none existed before this call.
                    showLandscapeTrialGuide(resolvedId, TimeUtil.isUnset(trialTimestamp))
                }
            }
        }
    }

    fun notifyResumed() {
        resumeSignal.dispatch()
    }

    fun onHostLoaded() {
        if (AppWindowBase.logEnabled) log("YoWindow.onHostLoaded()")
        // Sets hostLoaded and then notifies hostLoadedSignal subscribers.
        hostLoaded = true
        hostLoadedSignal.dispatch()
    }

    override fun showPopupAd() {
        // Does nothing until requirePopupAdController has created the controller.
        popupAdController?.requestShow()
    }

    /**
     * After any wizard result, whatever its status, starts a sync when the sync scheduler reports
     * one is due.
     */
    class WizardListener : EventListener<WizardController.Result> {
        override fun onEvent(value: WizardController.Result) {
            log("Wizard finished, result=" + value.status)
            if (SyncTask.scheduler.isDue()) {
                SyncTask().start()
            }
        }
    }

    /**
     * The wizard gets MainActivity's wizardHost only outside mode 2 inside a MainFragment;
     * otherwise it shows without a host. It is stored so onDestroyed can dispose it.
     */
    fun startWizard() {
        val wizard = Wizard(this)
        if (mode != 2 && fragment is MainFragment) {
            val mainFragment = fragment as MainFragment
            val activity = mainFragment.requireActivity()
            if (activity is MainActivity) {
                wizard.setHost(activity.wizardHost)
            }
        }
        wizard.show()
        this.wizard = wizard
    }
}
