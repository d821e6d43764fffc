package yo.app.view.ads

import ads.RewardedVideoController
import app.landscape.card.LandscapeCardFragment
import me.AppWindowBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The window's ad slots answer no fill: nothing shows, callbacks run at once and nothing is granted. */
@RunWith(RobolectricTestRunner::class)
class WindowAdsTest {
    private val window = object : AppWindowBase("test") {}

    @Test
    fun rewardedVideoEndsWithNoFillAndGrantsNothing() {
        val card = LandscapeCardFragment()
        val controller = RewardedVideoController(window)
        var resultId = 0
        controller.viewModel.onFinish.add { resultId = it.result.id }
        card.watchRewardedVideo(controller)
        controller.start()
        assertEquals(5, resultId)
        assertFalse(card.viewModel.isUnlocked.value)
        assertNull(card.rewardedVideoController)
    }

    @Test
    fun postSplashStepEndsAtOnceAndTheInterstitialCallsBack() {
        val task = PostSplashInterstitialTask(window)
        task.start()
        assertTrue(task.isSuccess)
        var closed = false
        PopupAdController(window).showYoInterstitial { closed = true }
        assertTrue(closed)
    }
}
