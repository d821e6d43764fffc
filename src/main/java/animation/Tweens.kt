/*
 * Makes Tweens that ease a display object's x or y through getter and setter lambdas.
 */
package animation

import rs.lib.mp.pixi.DisplayObject

object Tweens {
    fun tweenX(o: DisplayObject) = Tween({ o.x }, { o.x = it })

    fun tweenY(o: DisplayObject) = Tween({ o.y }, { o.y = it })
}
