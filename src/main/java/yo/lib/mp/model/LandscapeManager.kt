package yo.lib.mp.model

import location.LocationInfoCollection
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions

/** Which landscape a location shows. */
class LandscapeManager {
    val randomController = RandomController()

    fun getDefaultLandscapeId() = NativeLandscapeIds.DEFAULT

    /** The landscape chosen for the location (maybe "#random"), null when none was chosen. */
    fun findLandscapeIdForLocationId(locationId: String): String? {
        // "#home" with no known home resolves to null, which counts as no landscape chosen.
        val id = YoModel.locationManager.resolveId(locationId) ?: return null
        return LocationInfoCollection.find(id)?.landscapeId
    }

    /**
     * The landscape to show for [id]: the default one for none, the current pick for "#random".
     * A premium landscape whose trial ran out falls back to the default one for a free licence.
     */
    fun resolveLandscapeId(id: String?): String {
        val resolved = when (id) {
            null -> getDefaultLandscapeId()
            RANDOM -> randomController.currentId
            else -> id
        }
        // A locked result, including the current random pick, falls back to the default landscape.
        return if (isLocked(resolved)) getDefaultLandscapeId() else resolved
    }

    fun resolveLandscapeIdForLocationId(locationId: String) = resolveLandscapeId(findLandscapeIdForLocationId(locationId))

    private fun isLocked(id: String): Boolean {
        val info = LandscapeInfoCollection.getOrNull(id) ?: return false
        val license = YoModel.licenseManager
        // Locked only when the licence is free, the landscape is premium and not allowed as a
        // built-in one, locking is not disabled for debugging, no trial days remain and a trial
        // has started.
        return license.isFree() && info.isPremium() && (!info.isNative() || !license.allNativeLandscapesAllowed()) &&
            !DebugOptions.isLandscapesLockingDisabled() && info.trialDaysCounter == 0 && !TimeUtil.isUnset(info.trialTimestamp)
    }

    /** "#random" shows the built-in landscapes in turn; seeCurrent() moves to the next one. */
    class RandomController {
        private var index = 0

        val currentId: String
            get() = NativeLandscapeIds.ALL[index % NativeLandscapeIds.ALL.size]

        fun seeCurrent() {
            index++
        }
    }

    companion object {
        const val RANDOM = "#random"
    }
}
