package yo.activity

import loopback.LoopbackServer
import main.MainFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherShowsMainFragment() {
        val server = LoopbackServer().start()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            assertTrue(fragment is MainFragment)
            assertNotNull(activity.findViewById(R.id.main_content))
        }
        server.stop()
    }
}
