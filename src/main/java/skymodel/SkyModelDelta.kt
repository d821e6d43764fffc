package skymodel

/** What changed in the sky model: everything, or its size. */
class SkyModelDelta(val all: Boolean = false, val sizeChanged: Boolean = false)
