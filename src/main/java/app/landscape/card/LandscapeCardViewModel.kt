package app.landscape.card

import rs.core.event.StateDispatcher
import viewmodel.LandscapeViewItem
import yo.lib.mp.model.ad.RewardedVideoResult

/** What the landscape card shows: the landscape, its location binding, the binding dialog. */
class LandscapeCardViewModel {
    val item = StateDispatcher<LandscapeViewItem?>(null)
    val binding = StateDispatcher<String?>(null)
    val bindingDialogShow = StateDispatcher<Boolean?>(null)
    /** Set by a rewarded video that really granted (ids 2, 5 and 6 grant nothing). */
    val isUnlocked = StateDispatcher(false)

    fun onRewardedVideoResult(result: RewardedVideoResult) {
        // Any other id unlocks; nothing here sets isUnlocked back to false.
        if (result.id != 2 && result.id != 5 && result.id != 6) isUnlocked.value = true
    }
}
