package yo.lib.mp.model

import android.Manifest
import android.content.pm.PackageManager
import appcore.ContextHolder
import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import location.GeoLocationMonitor
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationSuggestion
import platform.Threads
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.task.Task
import yo.lib.mp.model.server.YoServer

/**
 * The selected location and the home. "#home" resolves to the fixed home: chosen by the user,
 * detected from the device position, or the first known location; else the IP location.
 * commit() saves the state and dispatches onChange (on the main thread).
 */
class LocationManager {
    val onChange = EventDispatcher<DeltaEvent>()
    /**
     * Starts at "#home", so a fresh install shows the home location.
     */
    private var selectedId = HOME
    private var fixedHome: String? = null
    private var manualHome = false
    private var autoDetectHome = true
    private var geoLocationEnabled = true
    private var confirmed = false
    private val recentIds = ArrayList<String>()
    private val geoLocationMonitor = GeoLocationMonitor()
    private var geoLocationInfo: LocationInfo? = null
    private var ipLocationInfo: LocationInfo? = null
    private var ipTask: Task? = null
    private var infosChanged = false

    /** The stored infos, by location id or "#home". */
    val infoStore = InfoStore()

    inner class InfoStore {
        // Throws while "#home" cannot yet be resolved to a location id.
        fun getInfo(id: String) = LocationInfoCollection.get(checkNotNull(resolveId(id)) { "Unresolved location $id" })

        fun invalidateAll() {
            infosChanged = true
        }

        fun commit() {
            // Nothing is written or dispatched unless invalidateAll() ran since the last commit.
            if (!infosChanged) return
            infosChanged = false
            LocationInfoCollection.commit()
            notifyChange()
        }
    }

    fun getSelectedId() = selectedId

    /** Selects [id]. [isHome] says the home location was asked for; nothing in the slice reads it. */
    fun selectLocation(id: String, isHome: Boolean) {
        selectedId = id
        registerLocation(id)
    }

    /** The location id for [id], "#home" resolved; null while the home is unknown. */
    fun resolveId(id: String): String? = if (id == HOME) fixedHome ?: ipLocationInfo?.id else id

    fun registerLocation(id: String) {
        // "#home" is not a concrete id, so it never enters the recent list.
        if (id == HOME) return
        // Remove, then insert at the front: the list stays free of duplicates, most recent first.
        recentIds.remove(id)
        recentIds.add(0, id)
    }

    fun commit() {
        // Writes only the manager's own state; location infos are committed through infoStore.
        ModelFiles.write("locationManager", JsonObject(HashMap<String, JsonElement>().also { writeJson(it) }))
        notifyChange()
    }

    /** Listeners are told on the main thread. */
    private fun notifyChange() {
        val main = Threads.getMainThread()
        // Off the main thread the dispatch is posted, so listeners may run after commit() returns,
        // and they see selectedId as it is at that later moment.
        if (main.isCurrentThread()) onChange.dispatch(DeltaEvent(selectedId)) else main.post { onChange.dispatch(DeltaEvent(selectedId)) }
    }

    fun getGeoLocationMonitor() = geoLocationMonitor

    fun isGeoLocationEnabled() = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        geoLocationEnabled = value
    }

    fun isGeoLocationAvailable(): Boolean {
        val context = ContextHolder.context
        // Needs both the user's switch and the coarse location permission.
        return geoLocationEnabled && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun getFixedHome() = fixedHome

    fun setAutoDetectHome(value: Boolean) {
        autoDetectHome = value
    }

    fun isManualHome() = manualHome

    /** An auto-detected home follows the last device position found. */
    fun updateHome() {
        val geo = geoLocationInfo
        // Without a found device position the home is kept as it is.
        if (autoDetectHome && geo != null) fixedHome = geo.id
    }

    internal fun onGeoLocationFound(info: LocationInfo) {
        geoLocationInfo = info
    }

    /** The user's choice of home; it also confirms the location. */
    fun selectHome(info: LocationInfo) {
        LocationInfoCollection.put(info)
        fixedHome = info.id
        manualHome = true
        confirmed = true
        registerLocation(info.id)
    }

    /** The first location known at start becomes the home when there is none yet. */
    fun setFirstLocationInfo(info: LocationInfo?) {
        // Never replaces a home that is already set.
        if (info == null || fixedHome != null) return
        fixedHome = info.id
        registerLocation(info.id)
    }

    fun getIpLocationInfo() = ipLocationInfo

    fun isIpLocationDetecting() = ipTask?.isRunning == true

    /** Asks the location server where the device's IP address is; the task is started (the running one, if any). */
    fun detectIpLocation(): Task {
        // A detection still running is returned instead of starting a second one.
        ipTask?.let { if (it.isRunning) return it }
        var found: LocationInfo? = null
        val task = YoServer.createJsonTask(YoServer.url("location/ip")) { found = LocationInfoCollection.store(LocationInfo(it)) }
        // ipLocationInfo changes only when a location was stored, so a failed request keeps the
        // previous one.
        task.setOnFinishCallbackFun { found?.let { ipLocationInfo = it } }
        ipTask = task
        task.start()
        return task
    }

    fun isLocationConfirmed() = confirmed

    /** The detected home, for the user to confirm, while the location is not confirmed. */
    fun getSuggestedLocation(): LocationSuggestion? = if (confirmed) null else resolveId(HOME)?.let { LocationSuggestion(it) }

    fun load() {
        val o = ModelFiles.read("locationManager")
        // Missing keys give the same values as a new manager.
        selectedId = JsonUtils.getString(o, "selectedId") ?: HOME
        fixedHome = JsonUtils.getString(o, "fixedHome")
        manualHome = JsonUtils.getBoolean(o, "manualHome", false)
        autoDetectHome = JsonUtils.getBoolean(o, "autoDetectHome", true)
        geoLocationEnabled = JsonUtils.getBoolean(o, "geoLocationEnabled", true)
        confirmed = JsonUtils.getBoolean(o, "confirmed", false)
        // The IP location is saved only as an id and looked up among the stored infos, so
        // LocationInfoCollection must already be loaded.
        ipLocationInfo = LocationInfoCollection.find(JsonUtils.getString(o, "ipLocationId"))
        recentIds.clear()
        recentIds.addAll(o.strings("recent"))
    }

    private fun writeJson(m: MutableMap<String, JsonElement>) {
        JsonUtils.putString(m, "selectedId", selectedId)
        JsonUtils.putString(m, "fixedHome", fixedHome)
        JsonUtils.putBoolean(m, "manualHome", manualHome)
        JsonUtils.putBoolean(m, "autoDetectHome", autoDetectHome)
        JsonUtils.putBoolean(m, "geoLocationEnabled", geoLocationEnabled)
        JsonUtils.putBoolean(m, "confirmed", confirmed)
        JsonUtils.putString(m, "ipLocationId", ipLocationInfo?.id)
        m.putStrings("recent", recentIds)
    }

    companion object {
        const val HOME = "#home"
    }
}
