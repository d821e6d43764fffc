package preload

import yo.lib.mp.gl.landscape.context.LandscapeContext

/** Keeps the landscape context that the window preload made, for later landscape loads. */
class PreloadResultHandler {
    var current: LandscapeContext? = null
        private set

    fun handle(context: LandscapeContext) {
        // A later preload replaces the earlier context; this class never disposes the old one.
        current = context
    }

    companion object {
        @JvmField
        val instance = PreloadResultHandler()
    }
}
