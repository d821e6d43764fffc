package yo.app.view.ads

import ads.RewardedVideoController
import android.app.Activity
import android.view.View
import app.landscape.card.LandscapeCardFragment
import me.AppWindowBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ad slots answer no fill: nothing shows, callbacks run at once and nothing is granted. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val window = object : AppWindowBase("test") {}

    @Test
    fun bannerAreaOfAFreeLicenceKeepsItsStub() {
        val context = RuntimeEnvironment.getApplication()
        val banner = AndroidBannerController("unit", context, View(context))
        banner.start()
        assertTrue(banner.isStubVisible)
    }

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

    @Test
    fun appOpenAdIsNotShown() {
        val owner = AppOpenAdOwner()
        owner.load()
        var closed = false
        owner.showAd(Activity()) { closed = true }
        assertTrue(closed)
        assertNull(owner.getAd())
    }
}
