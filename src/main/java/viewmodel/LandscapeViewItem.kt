package viewmodel

import yo.lib.mp.model.landscape.LandscapeInfo

/** A landscape card entry. */
class LandscapeViewItem(val id: String, val info: LandscapeInfo?)
