package landscape

import rs.core.event.Event

/** The nest swapped its landscape. */
class LandscapeChangeEvent(val oldLandscape: Landscape?, val newLandscape: Landscape?) : Event("landscapeChange")
