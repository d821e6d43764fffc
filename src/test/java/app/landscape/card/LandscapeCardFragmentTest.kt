/*
 * Hosts LandscapeCardFragment in a bare FragmentActivity. It checks that the view model's values
 * show in the card's views, both a value set before the view exists and values changed afterwards,
 * and that unlocking needs the rewarded result.
 */
package app.landscape.card

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import viewmodel.LandscapeViewItem
import yo.app.R
import yo.lib.mp.model.ad.RewardedVideoResult

@RunWith(RobolectricTestRunner::class)
class LandscapeCardFragmentTest {
    @Test
    fun viewModelValuesReachTheCardAndOnlyARealGrantUnlocks() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val card = LandscapeCardFragment()
        card.viewModel.binding.value = "London"
        // commitNow creates the view at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, card).commitNow()
        val view = card.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id)
        assertEquals("London", text(R.id.landscape_card_binding).text.toString())
        card.viewModel.binding.value = "Paris"
        card.viewModel.bindingDialogShow.value = true
        // The item's first argument is what the properties text shows.
        card.viewModel.item.value = LandscapeViewItem("assets://landscape/sample", null)
        assertEquals("Paris", text(R.id.landscape_card_binding).text.toString())
        assertEquals(View.VISIBLE, text(R.id.landscape_card_binding_dialog).visibility)
        assertEquals("assets://landscape/sample", text(R.id.landscape_card_properties).text.toString())

        // Each of these three result codes must leave the landscape locked; only
        // RewardedVideoResult.REWARDED sets isUnlocked.
        for (id in intArrayOf(2, 5, 6)) card.viewModel.onRewardedVideoResult(RewardedVideoResult(id))
        assertFalse(card.viewModel.isUnlocked.value)
        card.viewModel.onRewardedVideoResult(RewardedVideoResult(RewardedVideoResult.REWARDED))
        assertTrue(card.viewModel.isUnlocked.value)
    }
}
