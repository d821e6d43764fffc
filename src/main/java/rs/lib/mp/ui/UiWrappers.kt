package rs.lib.mp.ui

import rs.lib.mp.pixi.DisplayObject
import kotlin.reflect.KMutableProperty0

/** Settable float handles bound to a display object's x and y (Control.xWrapper/yWrapper). */
object UiWrappers {
    /**
     * It holds no value of its own. Reads and writes go straight to the object, so a handle stays
     * current.
     */
    private class Position(private val d: DisplayObject) {
        var x: Float
            get() = d.x
            set(v) {
                d.x = v
            }
        var y: Float
            get() = d.y
            set(v) {
                d.y = v
            }
    }

    @JvmStatic
    fun x(d: DisplayObject): KMutableProperty0<Float> = Position(d)::x

    @JvmStatic
    fun y(d: DisplayObject): KMutableProperty0<Float> = Position(d)::y
}
