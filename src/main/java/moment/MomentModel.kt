package moment

import location.GameContext
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationInfoLoadTask
import location.LocationInfoRequest
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import time.Moment
import weather.WeatherModel
import yo.lib.mp.model.YoModel

/** What a change touched: everything, or the weather. */
class MomentModelDelta(val all: Boolean = false, val weather: Boolean = false)

/**
 * A place and a time: the location, its moment (time zone from the location) and its weather.
 * onChange carries a DeltaEvent of MomentModelDelta.
 */
class MomentModel {
    val onChange = EventDispatcher<Event>()
    val moment = Moment()
    val location = GameContext()
    val weather = WeatherModel(this)

    /**
     * Shows [locationId] ("#home" too, once known): its info, fetched from the location server when unknown,
     * its time zone, and its weather, loaded anew. [callback] runs once the info is known or failed.
     */
    fun selectLocation(locationId: String, callback: () -> Unit) {
        val manager = YoModel.locationManager
        // Null while the id cannot be resolved yet, e.g. an unknown home.
        val id = manager.resolveId(locationId)
        if (id == null && manager.isIpLocationDetecting()) {
            // The home is not known yet: wait for the IP location in progress.
            manager.detectIpLocation().onFinishSignal.addOnce { selectLocation(locationId, callback) }
            return
        }
        val info = LocationInfoCollection.find(id)
        // Nothing to load: an unresolved id applies nothing, a known id applies its cached info,
        // and the callback runs at once either way.
        if (id == null || info != null) {
            info?.let { apply(it) }
            callback()
            return
        }
        val task = LocationInfoLoadTask(LocationInfoRequest(id).also { it.source = "app" })
        task.setOnFinishCallbackFun {
            // A failed load applies nothing, yet the callback still runs.
            task.getInfo()?.let { apply(it) }
            callback()
        }
        task.start()
    }

    private fun apply(info: LocationInfo) {
        location.select(info)
        // The time zone is set before moment.onChange, so its listeners see the new zone; weather
        // loads start after the model change is dispatched.
        moment.timeZone = info.timeZone
        moment.onChange.dispatch(moment)
        notifyChange(MomentModelDelta(all = true))
        weather.currentLoader.createLoadTask(true, WEATHER_TIMEOUT_MS, false).start()
        weather.forecastLoader.createLoadTask(true, WEATHER_TIMEOUT_MS, false).start()
    }

    internal fun notifyChange(delta: MomentModelDelta) = onChange.dispatch(DeltaEvent(delta))

    companion object {
        // 300000 ms is 5 minutes.
        const val WEATHER_TIMEOUT_MS = 300000L
    }
}
