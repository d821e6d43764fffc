package patch

import rs.lib.mp.pixi.Texture

/** A texture with one stretchable band: from start, length long, along direction ("horizontal" or "vertical"). */
class ThreePatch(val texture: Texture, val start: Float, val length: Float, val direction: String = "horizontal")
