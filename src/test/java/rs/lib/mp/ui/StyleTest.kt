/*
 * Checks how a Theme on the stage's uiManager picks initializers for controls: by type name, by
 * type plus style name, or by style name alone. Controls are attached on the GL thread, and the
 * calls list records which initializer ran for which control and how many times.
 */
package rs.lib.mp.ui

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StyleTest {
    private val t = UiTestStage()

    @After
    fun tearDown() = t.dispose()

    @Test
    fun controlsTakeTheirInitializerByTypeAndStyleNameOnceOnStage() {
        val calls = ArrayList<String>()
        fun init(tag: String) = object : Theme.Initializer() {
            override fun initialize(control: Control) {
                calls.add("$tag:${control.name}")
            }
        }
        val theme = Theme()
        theme.addInitializer(init("type"), "RsButton")
        theme.addStyleInitializer(init("typed style"), "RsButton", "action-button")
        theme.addInitializer(init("style"), "round-button")
        t.stage.uiManager.theme = theme
        val plain = RsButton().apply { name = "plain" }
        val action = RsButton().apply { name = "action-button" }
        val round = RsButton().apply { name = "r"; setStyleName("round-button") }
        val other = Control().apply { name = "action-button" }
        t.onGl {
            listOf(plain, action, round, other).forEach { t.stage.addChild(it) }
            plain.initialize()
            t.stage.removeChild(action)
            t.stage.addChild(action)
        }
        // Each button gets one initializer. action matches the typed style through its name, not
        // the plain type one, and round matches its style name. other is not an RsButton and gets
        // none. The explicit initialize() and the re-attach of action add no calls.
        assertEquals(listOf("type:plain", "typed style:action-button", "style:r"), calls)
        // an explicit re-style runs the initializer again
        t.onGl { plain.applyStyle() }
        assertEquals("type:plain", calls.last())
        // applyStyle adds exactly one more call, from the type initializer.
        assertEquals(4, calls.size)
    }
}
