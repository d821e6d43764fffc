package yo.lib.mp.model

import billing.BillingServiceFactory
import features.Features
import location.LocationInfoCollection
import rs.core.event.Signal
import rs.core.severe
import rs.core.task.Task
import yo.core.options.Options
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.ui.LandscapeActions

/** The app's model hub. loadTask reads what is stored, then starts billing. */
object YoModel {
    val options = Options
    val remoteConfig = RemoteConfig()
    val billingModel = BillingModel()
    val billingController = BillingController()
    val licenseManager = LicenseManager()
    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager()
    val debugWeather = DebugWeather()
    val ad = Ads()
    private var factory: BillingServiceFactory? = null

    /** Loads the options (billing too), locations and landscape infos, then starts the BillingController. */
    val loadTask: Task = object : Task() {
        override fun doStart() {
            // Order matters: the location infos load before locationManager, which looks up its IP
            // location among them.
            Options.load()
            LocationInfoCollection.load()
            locationManager.load()
            LandscapeInfoCollection.load()
            // The licence is recomputed from the billing state before the billing controller
            // starts.
            licenseManager.updateUnlimited()
            // Without a factory, or with billing disabled, the task still succeeds; only a log
            // entry is written.
            if (Features.BILLING_ENABLED && factory != null) billingController.start() else severe("No billing service factory, billing not started")
            done()
        }
    }.also {
        it.setName("YoModel.loadTask")
        // Restart is allowed, so ModelAccess can start the task again after an earlier run has
        // ended.
        it.setRestartAllowed(true)
    }

    val billingServiceFactory: BillingServiceFactory?
        get() = factory

    /** The host installs its billing services before loadTask runs. */
    fun setBillingServiceFactory(f: BillingServiceFactory) {
        factory = f
    }

    fun buildAsyncAccess() = ModelAccess(loadTask)

    /** The actions of the selected location's landscape, once its manifest is loaded. */
    fun actions(): LandscapeActions? =
        LandscapeInfoCollection.getOrNull(landscapeManager.resolveLandscapeIdForLocationId(locationManager.getSelectedId()))?.takeIf { it.hasManifest }?.manifest?.actions

    /** The model's ad slots: no ad SDK is served, so nothing loads. */
    class Ads {
        val nativeSplashOwner = NativeSplash()

        class NativeSplash {
            fun isLoaded() = false
        }
    }
}

/** What an activity takes to wait for the model: access() runs the callback once loadTask has succeeded. */
class ModelAccess(private val loadTask: Task) {
    fun access(callback: () -> Unit) {
        // If already loaded, the callback runs at once, on the calling thread.
        if (loadTask.isSuccess) {
            callback()
            return
        }
        // The callback waits for the next finish, whatever its outcome, and is then removed.
        loadTask.onFinishSignal.addOnce { callback() }
        // Starts the task only when no run is already in progress.
        if (!loadTask.isRunning) loadTask.start()
    }
}

/** A developer override of the visibility (m), set by VisibilitySlider; NaN = none. */
class DebugWeather {
    val onChange = Signal()
    val forecast = Forecast()
    var visibility = Float.NaN
        private set

    /** Takes the applied override; an enabled forecast means no override. */
    fun refresh() {
        // NaN means no override, and an enabled forecast always clears it.
        visibility = if (forecast.enabled) Float.NaN else forecast.applied
    }

    fun notifyChanged() = onChange.dispatch()

    class Forecast {
        var enabled = false
        val value = Value()
        internal var applied = Float.NaN

        fun reset() {
            enabled = false
            // reset() leaves applied as it was; only apply() updates it.
            value.set(Float.NaN)
        }

        fun apply() {
            // The value takes effect only after refresh() copies it into visibility.
            applied = value.get()
        }
    }

    class Value {
        private var v = Float.NaN

        fun set(x: Float) {
            v = x
        }

        fun get() = v
    }
}
