package landscape

/** A part that only groups other parts (the landscape root, the hills). */
open class LandscapeGroup(name: String) : LandscapePart(name)
