package effect

import rs.lib.mp.pixi.Container

/** An arrow pointing in direction (1 left, 2 right, 3 up, 4 down). */
class DirectionArrow : Container() {
    /**
     * Starts at 0, which is none of the four directions listed above.
     */
    var direction = 0
}
