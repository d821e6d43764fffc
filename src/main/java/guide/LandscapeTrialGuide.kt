/*
 * The text is rebuilt on each call from the landscape's current trial day counter. The controller
 * argument is not kept.
 */
package guide

import i18n.Localization
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** Tells a free user how many trial days a premium landscape has left. */
class LandscapeTrialGuide(controller: AndroidGuideController, val landscapeId: String) : Guide() {
    var isFirstTrial = false

    override fun getTitle(): String = Localization.translate("Premium landscape")

    override fun getText(): String {
        val days = LandscapeInfoCollection.get(landscapeId).trialDaysCounter
        // At zero the message is fixed; otherwise the day count fills {0} of the first-trial or
        // days-left wording.
        if (days == 0) return Localization.translate("The trial of this landscape is over")
        val key = if (isFirstTrial) "You can try this landscape for {0} days" else "{0} trial days left"
        return Localization.format(key, days.toString())
    }
}
