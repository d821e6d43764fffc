package model

import moment.MomentModel
import time.TimeUtil

/** The landscape on screen with its place and time. */
class LandscapeModel(val momentModel: MomentModel) {
    /** The landscape is tried on, not chosen. */
    var isPreview = false
    /**
     * Empty until a landscape is set; getId returns it.
     */
    var landscapeId = ""
    val light = Light()
    val options = Options()

    val weather
        get() = momentModel.weather

    fun getId() = landscapeId

    fun getLocationInfo() = momentModel.location.info

    /** The landscape's feature switches, a bit set (4: the egg hunt); none are on unless set. */
    class Options {
        var features = 0

        /**
         * Parses as (features and flag) != 0, so any shared bit counts, e.g. features 6 with flag
         * 4 is true.
         */
        fun hasFeature(flag: Int) = features and flag != 0
    }

    inner class Light {
        /** Night at the place: local time before 6:00 or from 21:00. */
        fun isDark(): Boolean {
            val hour = TimeUtil.getHour(momentModel.moment.localTime)
            // Hour 5 and hour 21 are dark; hours 6 through 20 are light.
            return hour < 6 || hour >= 21
        }
    }
}
