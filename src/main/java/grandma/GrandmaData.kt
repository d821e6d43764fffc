package grandma

import yo.lib.mp.gl.landscape.core.ActorView

/** Grandma's home clips: homeOut[1] is the door-kick exit (no mix out). */
object GrandmaAnimNames {
    /**
     * Callers pick these by index, so the order matters: index 1 must stay the kick.
     */
    val homeOut = arrayOf("home_out/default", "home_out/kick")
    val homeIn = arrayOf("home_in/default")
}

/** A rig grandma may be tied to; nothing turns it on here, so every script allows it. */
class GrandmaRig(@Suppress("UNUSED_PARAMETER") view: ActorView) {
    val isActive = false
}
