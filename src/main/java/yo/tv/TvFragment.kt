/*
 * Hosts the TV weather scene inside a fragment: it builds the GL window in onCreateView, registers
 * started, initialized and ready callbacks, and tears them down again in onDestroy. Callbacks from
 * the window drive the rest: ready prepares the main content and the location prompt, initialized
 * applies volume and keep-screen-on options, and started hides the splash and installs the key
 * listener. Android key events are copied on the UI thread and handled on the window's thread
 * controller, while dialogs, menus and activity calls are posted back to the main thread.
 * Lifecycle calls forward to the window, and the muted flag follows pause and resume.
 */
package yo.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import access.PermissionCallback
import app.window.AndroidWindow
import app.window.MainWindow
import coremodel.Edition
import coremodel.YoCoreModel
import errors.ErrorReporter
import dialogs.FreeVersionDialog
import dialogs.LoadErrorDialog
import me.AppWindowBase
import host.Host
import host.HostConfig
import host.HostLog
import i18n.Localization
import input.GlKeyEvent
import json.JsonUtils
import location.LocationInfoCollection
import location.LocationSuggestion
import places.editLocationInfo
import time.TimeUtil
import platform.AppConfig
import nav.BackStackController
import nav.LaunchArgs
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionUiController
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import platform.Threads
import app.tablet.AppTabletScreenController
import system.PackageUtil
import rs.lib.mp.gl.ui.RsButton
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import yo.tv.landscapes.TvLandscapeOrganizerActivity

class TvFragment : Fragment() {

    /**
     * Assigned only in onCreateView and only when no load error was reported, so lifecycle methods
     * check isInitialized before touching it.
     */
    private lateinit var win: AndroidWindow
    private lateinit var permissionUiController: PermissionUiController
    /**
     * Bound in onCreateView after the load-error check, so setupScene relies on that branch having
     * run.
     */
    private lateinit var splashView: View

    /**
     * Flag indicating the fragment was destroyed.
     */
    private var destroyed = false

    // Silent until the fragment is resumed
    private var muted = true

    /**
     * Last known orientation.
     */
    private var orientation = 0
    /**
     * Set by initGlScreen on the window thread; until then handleKeyEvent drops every key.
     */
    private var readyForInput = false
    /**
     * Records that keepScreenOnListener was subscribed, so onDestroy unsubscribes only what was
     * added.
     */
    private var optionsListening = false
    private var initialLocationSet = false

    lateinit var backStackController: BackStackController
        private set
    private var locationButton: RsButton? = null
    val eventDispatcher = Signal()

    /**
     * The callbacks are kept as fields so the same instances can be removed from the window
     * signals in onDestroy.
     */
    private val sceneReadyCallback: () -> Unit = {
        setupScene()
    }

    /**
     * Runs on the window's onReady signal.
     */
    private val optionsCallback: () -> Unit = {
        prepareMainContent()
    }

    private val keepScreenOnListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateKeepScreenOn()
        }
    }

    /**
     * Runs on the window's onInitialized signal.
     */
    private val resumeCallback: () -> Unit = {
        subscribeOptions()
    }

    /**
     * Click handler for the location button; clicks arrive from the GL side, so opening the menu
     * is posted to the main thread.
     */
    private val locationRefreshCallback: (RsButton) -> Unit = {
        Threads.getMainThread().post { getRootFragment().showMenu() }
    }

    /**
     * Returns true only for D-pad left and Back, which keeps Android's default handling away from
     * them; all other keys still reach the view hierarchy after being queued for the GL thread.
     */
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        // The event is copied before it is handed over to the GL thread
        val eventCopy = KeyEvent(event)
        // The arrival time is taken here on the UI thread, so the GL-side handling sees when the
        // key was pressed, not when it was processed.
        val time = TimeUtil.now()
        win.getThreadController().post { handleKeyEvent(eventCopy, time) }
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Switches the window to the location passed in a VIEW intent.
     */
    private fun handleViewIntent(intent: Intent) {
        // Throws when the VIEW intent has no data; a literal "error" payload is ignored.
        val data = checkNotNull(intent.dataString)
        if (data == "error") {
            return
        }

        // The data is expected to be a JSON object; malformed JSON is logged and a missing
        // geoname_id ends the call silently.
        val geonameId = try {
            JsonUtils.getString(JSONObject(data), "geoname_id")
        } catch (e: JSONException) {
            HostLog.error(e)
            return
        }
        if (geonameId == null) {
            return
        }

        // Runs on the window thread, so it checks destroyed again and skips the switch when the
        // current location already has the same id.
        win.getThreadController().queueEvent(object : Runnable {
            override fun run() {
                if (destroyed)
                    return

                val geo = win.getModel().getLocation().getInfo()
                if (geo?.id == geonameId) {
                    return
                }
                win.selectLocation(geonameId, false)
            }
        })
    }

    /**
     * Called once when options are subscribed and again on every options change, adding or
     * clearing the keep-screen-on window flag to match the option.
     */
    private fun updateKeepScreenOn() {
        val options = GeneralOptions
        val enabled = options.isKeepScreenOn()
        log(
            "GeneralOptions.keepScreenOn=$enabled" +
                    ", store=${YoCoreModel.store}" +
                    ", YoCoreModel.isSberDevice=${YoCoreModel.isSberDevice()}"
        )
        if (options.isKeepScreenOn()) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * The flag is set on a later main-thread turn, and never once the fragment is destroyed.
     */
    private fun scheduleInitialLocation() {
        if (destroyed) return
        Threads.getMainThread().post {
            initialLocationSet = true
        }
    }

    /**
     * Scales the stored volume by 0.2 and forces 0 while muted: a stored volume of 1 gives 0.2,
     * and 0.5 gives 0.1.
     */
    fun updateVolume() {
        var v = SoundOptions.volume * 0.2f
        if (muted) {
            v = 0f
        }
        win.soundPlayer.setVolume(v)
    }

    /**
     * Applies the current volume and screen flag first, then listens for later option changes.
     */
    private fun subscribeOptions() {
        optionsListening = true
        updateVolume()

        updateKeepScreenOn()
        YoModel.options.onChange.subscribe(keepScreenOnListener)
    }

    /**
     * Runs when the window is ready. Making the root focusable lets it receive the key events that
     * keyListener forwards.
     */
    fun prepareMainContent() {
        if (destroyed) return
        val root = win.getHost().getView()
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        // For the unlimited edition, when another specific package is installed and the warning is
        // enabled, the dialog is shown and the method returns, so the GL screen is not initialized
        // and the root fragment is not notified.
        if (YoCoreModel.getEdition() == Edition.UNLIMITED && !AppConfig.skipFreeAppCheck) {
            val activity = requireActivity()
            if (PackageUtil.isInstalled(activity, "yo.app.free") && GeneralOptions.isFreeAppWarningEnabled()) {
                FreeVersionDialog.create(requireActivity()).show()
                return
            }
        }
        // initGlScreen touches GL screen objects, so it is queued on the window thread rather than
        // run here.
        win.getThreadController().queueEvent(object : Runnable {
            override fun run() {
                initGlScreen()
            }
        })
        if (!YoModel.locationManager.isLocationConfirmed()) {
            checkLocationPrompt()
        }
        getRootFragment().onMainContentReady()
    }

    /**
     * Opens whichever location the location manager currently has selected.
     */
    private fun resumeWindowScene() {
        win.getHostDelegate().openLocation(YoModel.locationManager.getSelectedId())
    }

    /**
     * Runs on the window's onStarted signal; hides the splash, starts key handling and subscribes
     * to the location button on the window thread.
     */
    private fun setupScene() {
        splashView.visibility = View.GONE
        val root = win.getHost().getView()
        root.setOnKeyListener(keyListener)
        win.getThreadController().post { subscribeLocationEvents() }
        scheduleInitialLocation()
    }

    private fun subscribeLocationEvents() {
        // Fails fast when the screen has no location button; the button is kept so onDestroy can
        // remove the click handler.
        val button = checkNotNull((win.getHost().getScreen() as AppTabletScreenController).getLocationButton())
        button.getOnClick().add(locationRefreshCallback)
        locationButton = button
    }

    /**
     * With a suggested location the user is asked to confirm it; without one the selected location
     * opens directly.
     */
    private fun checkLocationPrompt() {
        val newLocationInfo = YoModel.locationManager.getSuggestedLocation()
        if (newLocationInfo != null) {
            showLocationConfirmDialog(newLocationInfo)
        } else {
            resumeWindowScene()
        }
    }

    /**
     * Throws when the suggestion carries no location id.
     */
    private fun showLocationConfirmDialog(locationInfo: LocationSuggestion) {
        val locationId = checkNotNull(locationInfo.getLocationId())
        val geoEntity = LocationInfoCollection.get(locationId)

        val alertBuilder = AlertDialog.Builder(requireActivity())
        val title = geoEntity.name
        val question = Localization.translate("Is this your location?")
        alertBuilder.setMessage(question)
        alertBuilder.setTitle(title)
        // A one-element array lets the button and dismiss lambdas share a mutable flag.
        val confirmed = booleanArrayOf(false)
        // Dismissal follows both buttons and Back; only when Yes was not pressed does the
        // previously selected location open, because Yes already commits the suggested home.
        alertBuilder.setOnDismissListener { dialog: DialogInterface ->
            if (!confirmed[0]) {
                resumeWindowScene()
            }
        }
        // No has no action of its own; the dismiss listener handles it.
        alertBuilder.setNegativeButton(Localization.translate("No")) { dialog: DialogInterface, which: Int -> }
        // Yes turns off geolocation, makes the suggested place the home location and commits the
        // change.
        alertBuilder.setPositiveButton(Localization.translate("Yes")) { dialog: DialogInterface, which: Int ->
            confirmed[0] = true
            YoModel.let {
                it.locationManager.setGeoLocationEnabled(false)
                it.locationManager.selectHome(geoEntity)
                it.locationManager.commit()
            }
        }
        val alert: AlertDialog = alertBuilder.create()
        // Focus goes to Yes once the dialog is shown, so a D-pad user can confirm with one press.
        alert.setOnShowListener { dialog: DialogInterface? ->
            // focus the positive button
            val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isFocusable = true
            positiveButton.isFocusableInTouchMode = true
            positiveButton.requestFocus()
        }
        alert.show()
    }

    /**
     * Runs on the window thread and enables key input first. When the location is still
     * unresolved, the location panel is shown and focused and onGlInitialLocationChange waits for
     * it to resolve; otherwise focus goes to the screen's focus target or, without one, its first
     * item.
     */
    private fun initGlScreen() {
        if (destroyed) return
        readyForInput = true
        if (win.getRole() != 2) {
            val screen = win.getHost().getScreen() as AppTabletScreenController
            if (win.getModel().getLocation().isUnresolved()) {
                val view = screen.getLocationPanel() ?: throw IllegalStateException("Required value was null.")
                view.show()
                view.setFocused(true)
                win.getModel().getLocation().onChange.add(::onGlInitialLocationChange)
            } else {
                val view = screen.getFocusTarget()
                if (view != null) {
                    view.setFocused(true)
                } else {
                    screen.getFirstItem().setFocused(true)
                }
            }
        }
    }

    /**
     * Returns to live time first; exits when the time is already live.
     */
    private fun onBackKeyPressed() {
        // Called from handleKeyEvent on the window thread, so leaving the activity is posted to
        // the main thread and checks destroyed there, since the fragment may be gone by then.
        val moment = win.getModel().getMomentModel().moment
        if (AppConfig.exitOnBack || moment.isLive) {
            Threads.getMainThread().post {
                if (!destroyed) {
                    requireActivity().onBackPressed()
                }
            }
            return
        }
        win.getModel().getMomentController().goLive()
    }

    /**
     * Runs on the window thread. When isAxisIdle is true, only key-down matters: Back goes back,
     * D-pad left opens the menu on the main thread, and any other key switches to pane 0.
     * Otherwise the screen gets the key first, and unused confirm keys switch to pane 1 while an
     * unused Back goes back.
     */
    private fun handleKeyEvent(msgKeyEvent: KeyEvent, now: Long) {
        val keyCode = msgKeyEvent.keyCode

        val screen = win.getHost().getScreen() as AppTabletScreenController
        if (!readyForInput) {
            return
        }
        if (isAxisIdle()) {
            if (msgKeyEvent.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackKeyPressed()
                    return
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    val mainThread = Host.getInstance().getMainThreadController()
                    mainThread.schedule { getRootFragment().showMenu() }
                    return
                }
                val paneSwitcher = (win.getHost().getScreen() as AppTabletScreenController).getContent().getPaneSwitcher()
                paneSwitcher.switchTo(0)
            }
            return
        }
        val keyEvent = GlKeyEvent(msgKeyEvent, now)
        val consumed = screen.dispatchKeyEvent(keyEvent, now)
        if (consumed) {
            return
        }
        if (msgKeyEvent.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR
            ) {
                val paneSwitcher = (win.getHost().getScreen() as AppTabletScreenController).getContent().getPaneSwitcher()
                paneSwitcher.switchTo(1)
                return
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackKeyPressed()
                return
            }
        }
    }

    /**
     * True when the pane switcher rests on the second pane or has moved before the first one.
     */
    private fun isAxisIdle(): Boolean {
        val paneSwitcher = (win.getHost().getScreen() as AppTabletScreenController).getContent().getPaneSwitcher()
        val paneIndex = paneSwitcher.getPaneIndex()
        val progress = paneSwitcher.getProgress()
        return (paneIndex == 1 && progress == 0f) || progress < 0f
    }

    /**
     * Uses request code 2, the same code onRequestPermissionsResult checks for a pending request.
     */
    fun requestPermissionsFor(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.requestPermissions(2, permissions, callback)
    }

    /**
     * Throws when the parent is missing or is not a TvRootFragment.
     */
    fun getRootFragment(): TvRootFragment {
        return requireParentFragment() as TvRootFragment
    }

    fun getWindow(): AppWindowBase {
        return win
    }

    /**
     * Only VIEW actions, compared case-insensitively, are handled; all others are ignored.
     */
    fun handleIntent(intent: Intent) {
        if ("android.intent.action.VIEW".equals(intent.action, ignoreCase = true)) {
            handleViewIntent(intent)
        }
    }

    /**
     * Request code 2 matches both landscape organizer launches. The result is applied at once when
     * the window is ready, or once on its next onReady signal; rendering resumes afterwards only
     * when the window reports a non-zero pause level.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val runnable = Runnable {
            if (requestCode == 2) {
                applySelectedLandscape(intent)
                if (win.getPauseLevel() != 0) {
                    restoreWindow()
                }
            }
        }
        if (win.isReady()) {
            runnable.run()
        } else {
            win.onReady.addOnce { runnable.run() }
        }
    }

    /**
     * Only a real orientation change is acted on. The width is read before the next layout pass
     * and compared after it, for example 1920 then 1080, and rendering pauses only when the width
     * actually changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val o = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (orientation == o) return

        orientation = o
        val root = requireView()
        // Wait for the next layout pass to see the new width
        val vto: ViewTreeObserver = root.viewTreeObserver
        val width = root.width
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so only the first layout pass after the change is
                // compared.
                root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (root.width != width) resetWindow()
            }
        })
    }

    /**
     * Turns on TV mode for the host and takes the initial muted state from the hosting activity
     * when it is one of the two known activity types.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("TvFragment.onCreate()")
        HostConfig.setTvMode(true)
        val activity = activity
        permissionUiController =
            PermissionUiController(this)

        if (activity is TvActivity) {
            muted = activity.muted
        } else if (activity is MainActivity) {
            muted = activity.isMuted()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val intent = requireActivity().intent
        val view = inflater.inflate(R.layout.tv_fragment, container, false)

        // On a native library or resource load error the layout is returned without creating the
        // window, so win stays uninitialized; the error dialog and report are posted to the main
        // thread, and the library error takes precedence.
        if (Host.rslibLoadError || Host.resourceError != null) {
            Threads.getMainThread().post(object : Runnable {
                override fun run() {
                    if (Host.rslibLoadError) {
                        val act = requireActivity()
                        LoadErrorDialog.create(act, "tv-rslib").show()
                        ErrorReporter.report(RuntimeException("TV, Rslib load error reported"))
                        return
                    }
                    val act = requireActivity()
                    LoadErrorDialog.create(act, "tv-res").show()
                    ErrorReporter.report(RuntimeException("TV, Resource NOT found dialog shown"))
                }
            })
            return view
        }
        splashView = view.findViewById(R.id.splash_view)
        val mainContentView = view.findViewById<FrameLayout>(R.id.main_content)

        // Bad launch input only shows a toast; the window is still built with whatever the
        // arguments hold.
        val data = LaunchArgs()
        try {
            data.readIntent(intent!!)
        } catch (t: YoActivityInputException) {
            Toast.makeText(getActivity(), Localization.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        checkNotNull(container)
        win = MainWindow(this, container)
        win.container = mainContentView
        win.launchArgs = data
        win.setLaunchMode(3)
        // Callbacks are registered before initialize so none of the window's signals can be
        // missed.
        win.onStarted.add(sceneReadyCallback)
        win.onInitialized.add(resumeCallback)
        win.onReady.add(optionsCallback)
        win.initialize()
        checkNotNull(win.getStartTask()).start()
        backStackController = BackStackController(win)
        // When the launch arguments carry an initial state, the back stack is restored from it.
        data.initialState?.let {
            backStackController.restore(it)
        }
        return view
    }

    /**
     * Teardown runs in stages: option and permission cleanup always, window callback removal only
     * when the window exists, and host view, button and location cleanup only when the window was
     * created and started, because setupScene ran only after start.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        permissionUiController.dispose()
        if (optionsListening) {
            YoModel.options.onChange.unsubscribe(keepScreenOnListener)
        }

        if (!::win.isInitialized) return

        win.onStarted.remove(sceneReadyCallback)
        win.onInitialized.remove(resumeCallback)
        win.onReady.remove(optionsCallback)

        if (!win.isCreated()) return
        if (!win.isStarted()) return

        val root = win.getHost().getView()
        root.setOnKeyListener(null)

        val button = locationButton
        if (button != null) {
            val onClick = button.getOnClick()
            onClick?.remove(locationRefreshCallback)
        }
        locationButton = null

        val location = win.getModel().getLocation()

        // The listener is present only while the initial location is still unresolved, so it is
        // removed only when it is found.
        if (location.onChange.has(::onGlInitialLocationChange)) {
            location.onChange.removeListener(::onGlInitialLocationChange)
        }
        backStackController.dispose()

        win.dispose()
    }

    /**
     * Muted is set before the window checks so any later updateVolume silences sound even if the
     * window is not initialized yet.
     */
    override fun onPause() {
        super.onPause()
        HostLog.info("TvActivity.onPause()")
        if (destroyed) return
        muted = true
        if (!::win.isInitialized) return
        win.onPause()
        if (!win.isInitialized()) return
        updateVolume()
    }

    /**
     * Results are forwarded only while a request with code 2 is pending.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionUiController.hasPendingRequest(2)) {
            return
        }
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Unmutes first, then resumes the window and applies the volume only once the window is
     * initialized.
     */
    override fun onResume() {
        super.onResume()
        log("TvActivity.onResume()")
        if (destroyed) return
        muted = false
        if (!::win.isInitialized) return
        win.onResume()
        if (!win.isInitialized()) return
        updateVolume()
    }

    override fun onStart() {
        super.onStart()
        if (::win.isInitialized) win.onStart()
        log("TvActivity.onStart()")
    }

    override fun onStop() {
        super.onStop()
        if (::win.isInitialized) win.onStop()
        log("TvActivity.onStop()")
    }

    /**
     * Applies the landscape selected in the landscape organizer.
     */
    fun applySelectedLandscape(intent: Intent?) {
        if (intent == null) return
        val selectedLandscapeId = intent.getStringExtra("selectedLandscapeId") ?: return
        GeneralOptions.setLandscapeChosen(true)
        if (selectedLandscapeId.indexOf("com.yowindow.") == 0) {
            GeneralOptions.getRecentLandscapes().add(selectedLandscapeId)
        }

        val location = getWindow().getModel().getLocation()
        val locationManager = YoModel.locationManager
        // The current location id is resolved through the location manager and must resolve to an
        // id, or checkNotNull throws.
        val geoEntity = editLocationInfo(LocationInfoCollection.get(checkNotNull(locationManager.resolveId(location.requireInfo().id))))

        if (location.isGeoLocation()) {
            geoEntity.setLandscapeId(selectedLandscapeId)
        } else {
            geoEntity.setLandscapeId(selectedLandscapeId)
        }
        geoEntity.apply()
        locationManager.infoStore.invalidateAll()
        locationManager.infoStore.commit()
        win.getThreadController().queueEvent(object : Runnable {
            override fun run() {
                if (win.isDisposed())
                    return

                win.selectLandscape(selectedLandscapeId, false)
            }
        })
    }

    /**
     * Once the location is known, hides the location panel and focuses the main panel.
     */
    private fun onGlInitialLocationChange(e: Event) {
        // Does nothing while the location stays unresolved; once resolved it hides the panel,
        // removes itself so it runs only once, and focuses the first item.
        val location = win.getModel().getLocation()
        if (!location.isUnresolved()) {
            val screen = win.getHost().getScreen() as AppTabletScreenController
            val view = screen.getLocationPanel() ?: throw IllegalStateException("Required value was null.")
            view.hide()
            location.onChange.removeListener(::onGlInitialLocationChange)
            screen.getFirstItem().setFocused(true)
        }
    }

    /**
     * Rendering is paused before the organizer opens; onActivityResult with code 2 resumes it.
     */
    fun openLandscapeOrganizer(selectedLandscapeId: String) {
        val intent = Intent(getActivity(), TvLandscapeOrganizerActivity::class.java)
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", selectedLandscapeId)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        resetWindow()
        startActivityForResult(intent, 2)
    }

    /**
     * Open landscape organizer in selection mode
     */
    fun openLandscapeOrganizerIntent(selectedLandscapeId: String) {
        // Same launch as openLandscapeOrganizer, but it targets the general landscape organizer
        // activity instead of the TV one.
        val intent = Intent()
        intent.putExtra("openEnabled", false)
        intent.putExtra("selectedLandscapeId", selectedLandscapeId)
        intent.putExtra("extra_open_camera_enabled", false)
        intent.putExtra("extra_landscape_selection_mode", true)
        intent.setClass(requireActivity(), LandscapeOrganizerActivity::class.java)
        resetWindow()
        startActivityForResult(intent, 2)
    }

    /**
     * Repeats the location prompt check that prepareMainContent does when the location is not
     * confirmed.
     */
    fun refreshLocation() {
        checkLocationPrompt()
    }

    fun restoreWindow() {
        win.resumeRendering()
    }

    fun resetWindow() {
        win.pauseRendering()
    }

    companion object {
    }
}
