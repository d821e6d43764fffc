/*
 * Takes the newest last-known fix of the enabled providers and sends its lat/lon to location/geo.
 * The parsed place is stored, then passed to the location manager, and the task finishes. A
 * timeout set when the request starts cancels it and finishes the task if it is still running.
 */
package location

import android.content.Context
import android.location.LocationManager
import appcore.ContextHolder
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * Device position → LocationInfo through the location server. It finishes without info when the
 * device has no position, the server fails, or [timeoutMs] passes; it is cancelled only by cancel().
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    var isAutoDetect = false
    var timeoutMs = 20000L
    @Volatile
    var info: LocationInfo? = null
        private set
    private var requestTask: Task? = null

    override fun doStart() {
        val position = lastKnownPosition()
        // With no fix, or no location permission, the task finishes at once and info stays null.
        if (position == null) {
            done()
            return
        }
        val url = YoServer.url("location/geo", "lat" to position.latitude, "lon" to position.longitude)
        // Runs only for a parsed reply; store() also writes the locations file.
        val task = YoServer.createJsonTask(url) { info = LocationInfoCollection.store(LocationInfo(it)) }
        task.setOnFinishCallbackFun {
            val found = info
            if (found != null) YoModel.locationManager.onGeoLocationFound(found)
            done()
        }
        requestTask = task
        // isFinished keeps the timeout from finishing a task that has already finished.
        threadController.setTimeout({ if (!isFinished) { task.cancel(); done() } }, timeoutMs)
        task.start()
    }

    override fun doFinish(e: TaskEvent) {
        // Cancelling this task also cancels the server request.
        if (isCancelled) requestTask?.cancel()
    }

    private fun lastKnownPosition(): android.location.Location? {
        val manager = ContextHolder.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Picks the newest fix; with no fixes the result is null.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}

/** Counts the geo requests in progress (begin/end pairs). */
class GeoLocationMonitor {
    private var count = 0

    fun begin() {
        count++
    }

    fun end() {
        // An unmatched end() leaves the count at zero.
        if (count > 0) count--
    }

    fun isActive() = count > 0
}
