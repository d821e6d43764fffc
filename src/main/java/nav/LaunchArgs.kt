package nav

import android.content.Intent
import yo.activity.YoActivityInputException

/** What the launch intent asks for: a location to show and a saved back-stack state. */
class LaunchArgs {
    var locationId: String? = null
        private set
    var initialState: String? = null
        private set

    fun readIntent(intent: Intent) {
        // Read even when the intent has no other extras.
        initialState = intent.getStringExtra(EXTRA_STATE)
        val extras = intent.extras ?: return
        val id = extras.get(EXTRA_LOCATION_ID) ?: return
        // A location id that is present must be a non-blank String, otherwise this throws; an
        // absent one leaves locationId null.
        if (id !is String || id.isBlank()) throw YoActivityInputException("Bad $EXTRA_LOCATION_ID: $id")
        locationId = id
    }

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_STATE = "initialState"
    }
}
