package location

import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher

/** The location part of a landscape's context: the shown place. onChange carries a LocationDelta. */
class GameContext {
    val onChange = EventDispatcher<Event>()
    lateinit var info: LocationInfo
        private set

    fun select(newInfo: LocationInfo) {
        // On the first select landChanged is true, and regionChanged is true unless the new region
        // is null.
        val old = if (::info.isInitialized) info else null
        info = newInfo
        val delta = LocationDelta(old?.id != newInfo.id, old?.getRegionId() != newInfo.getRegionId())
        onChange.dispatch(DeltaEvent(delta))
    }
}
