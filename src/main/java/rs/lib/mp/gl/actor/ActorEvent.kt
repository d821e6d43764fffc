package rs.lib.mp.gl.actor

/** The payload of an actor's onDisposed and onExit. */
class ActorEvent(val actor: Actor)
