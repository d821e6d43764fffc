package animation

import app.spine.SpineActor
import yo.lib.mp.gl.landscape.core.ActorView

/** A village prop that only plays clips it is given. */
class AnimatedActor(view: ActorView) : SpineActor(view)
