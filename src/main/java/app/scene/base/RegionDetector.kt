/*
 * Sorts the landscape's location into RUSSIA, CIS or WEST from its location info. The value is
 * recomputed whenever the land or the region changes. locationEvents is dispatched only when the
 * computed value actually differs. init both listens and computes at once, while subscribe only
 * adds the listener.
 */
package app.scene.base

import platform.AppConfig
import landscape.Landscape
import location.GameContext
import location.LocationDelta
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import settings.Settings

class RegionDetector(private val landscape: Landscape) {
    enum class Region {
        RUSSIA,
        CIS,
        WEST
    }

    val landscapeContext: GameContext
        get() = landscape.context.gameContext

    val locationEvents = EventDispatcher<RegionDetector>()

    /**
     * Stays RUSSIA until updateRegion first runs.
     */
    var region: Region = Region.RUSSIA
        private set

    fun subscribe() {
        landscapeContext.onChange.add(this::onLocationChange)
    }

    fun init() {
        landscapeContext.onChange.listen(this::onLocationChange)
        this.updateRegion()
    }

    private fun onLocationChange(e: Event) {
        // Throws ClassCastException unless the event is a DeltaEvent carrying a LocationDelta.
        val delta = (e as DeltaEvent).delta as LocationDelta
        if (delta.landChanged || delta.regionChanged) {
            updateRegion()
        }
    }

    private fun setRegion(value: Region) {
        // Repeated values are ignored, so listeners hear only real changes.
        if (this.region == value) return
        this.region = value
        locationEvents.dispatch(this)
    }

    private fun updateRegion() {
        val info = this.landscapeContext.info
        var region = Region.WEST
        // Restricted or blocked info, or a dev build with the region setting forced, wins over the
        // CIS check.
        if (info.isRestricted() || info.isBlocked() || (AppConfig.isDevBuild && Settings.instance.region == "russia")) {
            region = Region.RUSSIA
        } else if (info.isCisRegion()) {
            region = Region.CIS
        }
        setRegion(region)
    }
}
