package main

import android.content.Intent

object IntentUtils {
    /** Set by widget and notification intents that already carry fresh weather. */
    const val EXTRA_FRESH_WEATHER = "freshWeather"

    /**
     * A missing extra reads as false.
     */
    fun hasFreshWeather(intent: Intent): Boolean = intent.getBooleanExtra(EXTRA_FRESH_WEATHER, false)
}
