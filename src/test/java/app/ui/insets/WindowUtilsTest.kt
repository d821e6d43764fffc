/*
 * Checks that MainActivity's fragment container takes the system bar insets as its margins. The
 * activity is built and set up under Robolectric, a hand-built insets object is dispatched
 * straight to the container view, and its margin layout params are read back in left, top, right,
 * bottom order.
 */
package app.ui.insets

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import loopback.LoopbackServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.activity.MainActivity
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class WindowUtilsTest {
    /**
     * Started as the test instance is built, so it is up before the activity is set up, and
     * stopServer shuts it after each test.
     */
    private val server = LoopbackServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun windowContentIsPaddedBySystemBars() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<View>(R.id.fragment_container)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        // The 24 at the top and 48 at the bottom should come back as the top and bottom margins,
        // with the sides at 0.
        ViewCompat.dispatchApplyWindowInsets(content, insets)
        val params = content.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(0, 24, 0, 48), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }
}
