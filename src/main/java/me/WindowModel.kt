package me

import location.LocationInfo
import location.LocationInfoCollection
import moment.MomentModel
import platform.Threads
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.task.Task
import time.Moment
import time.TimeUtil
import yo.lib.mp.model.LocationManager
import yo.lib.mp.model.YoModel

/** What a window shows: the selected location, its moment and weather (the moment model). */
class WindowModel {
    private val momentModel = MomentModel()
    private val location = Location()
    private val momentController = MomentController()
    private var reload: Task? = null

    fun getMomentModel(): MomentModel = momentModel

    fun getMomentController(): MomentController = momentController

    fun getLocation(): Location = location

    /** Loads the current weather and the forecast anew (the user pulled the screen down). */
    fun reloadWeather() {
        val weather = momentModel.weather
        // Only the current-weather task is kept, so isWeatherLoading ignores the forecast load.
        reload = weather.currentLoader.createLoadTask(true, MomentModel.WEATHER_TIMEOUT_MS, false).also { it.start() }
        weather.forecastLoader.createLoadTask(true, MomentModel.WEATHER_TIMEOUT_MS, false).start()
    }

    fun isWeatherLoading(): Boolean = reload?.isRunning == true

    /** The window's location: the id it was asked for and what it resolves to. */
    inner class Location {
        private var id: String? = null

        val onChange: EventDispatcher<Event>
            get() = momentModel.location.onChange

        /**
         * Shows [locationId] ("#home" too); [callback] runs once its info is known or failed, on
         * the caller's thread.
         */
        fun select(locationId: String, callback: () -> Unit) {
            // Set before resolution, so getId gives the requested id while the info still loads.
            id = locationId
            // With no current thread controller, the callback runs on whichever thread the model
            // calls back on.
            val thread = Threads.currentThread()
            momentModel.selectLocation(locationId) {
                // Called directly when already on the caller's thread, otherwise posted to it.
                if (thread == null || thread.isCurrentThread()) callback() else thread.post { callback() }
            }
        }

        fun getId(): String? = id

        /**
         * Null when nothing was selected or the location manager gives no id for it.
         */
        fun getResolvedId(): String? = id?.let { YoModel.locationManager.resolveId(it) }

        fun isUnresolved(): Boolean = getResolvedId() == null

        fun getInfo(): LocationInfo? = LocationInfoCollection.find(getResolvedId())

        /**
         * Throws IllegalStateException naming the requested id when no info is known.
         */
        fun requireInfo(): LocationInfo = checkNotNull(getInfo()) { "No location info, id=$id" }

        /** The home that follows the device position (not one the user chose). */
        fun isGeoLocation(): Boolean = id == LocationManager.HOME && !YoModel.locationManager.isManualHome()
    }

    /** Moves the shown moment: live (now, ticking) or a time the user picked. */
    inner class MomentController {
        fun goLive() {
            val moment = momentModel.moment
            // Keeps the current time zone; only the time and the live flag change.
            moment.assign(Moment(TimeUtil.now(), moment.timeZone, true))
        }

        fun setInstantMoment(value: Moment) {
            // Built anew with the value's time and zone, so the flag is false even when value was
            // live.
            momentModel.moment.assign(Moment(value.time, value.timeZone, false))
        }

        /** Going live is immediate here: there is no transition to wait for. */
        fun isLiveTransitionPending(): Boolean = false
    }
}
