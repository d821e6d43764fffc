package landscape

/** What changed in the landscape context; the payload of its onChange DeltaEvent. */
class LandscapeContextDelta(
    var all: Boolean = false,
    var location: Boolean = false,
    var light: Boolean = false,
    var snow: Boolean = false,
    var colors: Boolean = false,
)
