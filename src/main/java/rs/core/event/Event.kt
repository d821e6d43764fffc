package rs.core.event

open class Event(val type: String = "") {
    /**
     * Set by listeners; dispatch does not read it, so later listeners still run.
     */
    var consumed = false
}

/** Carries a model delta (location, landscape context, sky model). */
class DeltaEvent(val delta: Any?, type: String = "change") : Event(type)
