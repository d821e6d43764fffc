package yo.tv.landscapes

import yo.host.ui.landscape.LandscapeOrganizerActivity

/** The landscape organizer on TV. */
class TvLandscapeOrganizerActivity : LandscapeOrganizerActivity()
