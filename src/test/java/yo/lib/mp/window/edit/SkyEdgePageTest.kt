/*
 * Copies a sample photo landscape from the app's assets into a files folder, loads it, opens the
 * editor's sky-edge page and moves its slider. The photo layer's mask must be recomputed with the
 * new blur radius, and the radius saved to manifest.json. It then moves the slider while another
 * page is being pushed, and checks that the write still happens and that the renderer's thread
 * keeps running posts. Work on the stage and the UI is posted to the renderer's thread controller,
 * while the test thread only idles the main looper.
 */
package yo.lib.mp.window.edit

import android.os.Looper
import app.landscape.photo.PhotoLandscapeView
import appcore.ContextHolder
import moment.MomentModel
import landscape.LandscapeTaskFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.ui.Control
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Slider
import rs.lib.mp.ui.Theme
import rs.lib.mp.ui.ThemeSkin
import text.FontStyle
import yo.lib.mp.gl.landscape.context.LandscapeContext
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SkyEdgePageTest {

    /**
     * Unlike the other wait helpers, this one asserts the condition at the end, so a timeout fails
     * right here.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Test
    fun sliderReMasksThePhotoWithTheChosenBlurAndWritesItToTheManifest() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val folder = File(ContextHolder.context.filesDir, "edge").apply { mkdirs() }
        for (f in listOf("manifest.json", "photo.jpg", "mask.png")) {
            File(folder, f).writeBytes(ContextHolder.context.assets.open("landscape/sample/$f").use { it.readBytes() })
        }
        val renderer = Renderer()
        val task = LandscapeTaskFactory.create(LandscapeContext(renderer, MomentModel()), folder.path)
        task.start()
        runUntil { task.isFinished }
        val layer = checkNotNull((task.landscape.getView() as PhotoLandscapeView).getPhotoLayer())
        // A copy of the pixels before blurring, so the comparison still holds if the layer's array
        // is changed in place.
        val sharp = checkNotNull(layer.mask?.pixels).copyOf()

        // The app's theme needs the UI atlas: a plain one stands in for it.
        renderer.getStage().getUiManager().setTheme(Theme().apply {
            setMediumFont(FontStyle(null, 16))
            val skin = object : Theme.Initializer() {
                override fun initialize(control: Control) = control.setSkin(ThemeSkin(Quad()))
            }
            addInitializer(skin, "RsSkinnedContainer")
            addInitializer(skin, "RsButton")
        })
        val host = EditLandscapeHost(EditWindow(renderer) { _, _ -> }, task.landscape)
        // The screen is added to the stage and sized on the renderer's thread, like every other
        // stage change in this test.
        renderer.getThreadController().post {
            renderer.getStage().addChild(host.screen)
            host.screen.setSize(640f, 480f)
        }
        // The slider is found by polling for the skyEdgeContainer child, because it only appears
        // once the pushed page has built its controls.
        host.pushPage(SkyEdgePage())
        var slider: Slider? = null
        runUntil {
            slider = (host.screen.getChildByName("skyEdgeContainer") as? SkinnedContainer)?.getContent() as? Slider
            slider != null
        }
        renderer.getThreadController().post {
            slider!!.setValue(1f)
            // setValue is followed by an explicit onValueChange dispatch, which is what runs the
            // page's handler.
            slider!!.onValueChange.dispatch(slider!!)
        }
        // Waits for both effects: changed mask pixels, and the radius 1.0 written into the
        // manifest text.
        runUntil { layer.mask?.pixels?.contentEquals(sharp) == false && File(folder, "manifest.json").readText().contains("\"maskBlurRadius\":1.0") }
        val blurred = checkNotNull(layer.mask?.pixels)
        assertEquals(sharp.size, blurred.size)
        // Blurring hard edges makes in-between values, so the count of pixels that are neither 0
        // nor -1 (all bits set) must change.
        assertNotEquals(sharp.count { it.toInt() != 0 && it.toInt() != -1 }, blurred.count { it.toInt() != 0 && it.toInt() != -1 })

        // A move just as the page leaves asks for its pass after the finish: no pass, and the GL thread goes on.
        var glAlive = false
        renderer.getThreadController().post {
            host.pushPage(host.horizonPage)
            slider!!.setValue(0.5f)
            slider!!.onValueChange.dispatch(slider!!)
        }
        runUntil { File(folder, "manifest.json").readText().contains("\"maskBlurRadius\":0.5") }
        // Nested posts: the inner one runs only if the thread handled the outer one and is still
        // taking work after the page change.
        renderer.getThreadController().post { renderer.getThreadController().post { glAlive = true } }
        runUntil { glAlive }
    }
}
