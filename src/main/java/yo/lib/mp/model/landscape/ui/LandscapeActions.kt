package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray

/** The actions a landscape's manifest declares (their list as written there). */
class LandscapeActions(val items: JsonArray)
