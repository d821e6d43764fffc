package yo.lib.mp.model.landscape

import math.Vector2

/** Zoom and pan of a landscape view. */
class LandscapeTransform {
    var scale = 1f
    val pan = Vector2()
}

/** Per-orientation (1 portrait, 2 landscape) state of a landscape: the user's framing. */
class OrientationInfo {
    /**
     * Null means the user set no framing. Such entries are not saved.
     */
    var transform: LandscapeTransform? = null
}
