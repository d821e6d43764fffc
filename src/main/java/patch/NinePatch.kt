package patch

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

/** A texture and its stretchable centre rectangle, in texture pixels (scale-9 grid). */
class NinePatch(val texture: Texture, val center: Rectangle)
