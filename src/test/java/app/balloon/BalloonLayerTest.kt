/*
 * Builds a landscape with its default view inside a 400 by 300 nest on a fresh renderer's stage,
 * with the moment set to daytime, and checks the view's single BalloonLayer. Balloon timers run on
 * the main looper, which idleFor advances in virtual time. Balloon motion advances only through
 * renderer.ticker.
 */
package app.balloon

import android.os.Looper
import appcore.ContextHolder
import java.time.Duration
import landscape.Landscape
import landscape.LandscapeNest
import landscape.LandscapeView
import moment.MomentModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.AppConfig
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class BalloonLayerTest {
    @After
    fun tearDown() {
        AppConfig.isTest = false
    }

    private lateinit var renderer: Renderer
    private lateinit var landscape: Landscape

    private fun attachLayer(): BalloonLayer {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        AppConfig.isTest = false
        renderer = Renderer()
        val context = LandscapeContext(renderer, MomentModel())
        context.momentModel.moment.time = 1720008000000L // 2024-07-03 12:00 UTC, daytime
        landscape = Landscape()
        landscape.info = LandscapeInfo("test")
        val view = LandscapeView(landscape, landscape.requireInfo().defaultView)
        landscape.children.addChild(view)
        val nest = LandscapeNest(context)
        nest.setSize(400f, 300f)
        nest.landscape = landscape
        landscape.setContentRequested(true, false)
        renderer.getStage().addChild(nest)
        // single throws unless the view holds exactly one BalloonLayer.
        return view.parts.filterIsInstance<BalloonLayer>().single()
    }

    @Test
    fun balloonsComeInFairDaytimeWeatherAndLeaveTheSky() {
        val layer = attachLayer()
        fun balloons() = layer.getContainer().getChildren().filterIsInstance<Balloon>()

        // Attaching may bring one balloon (10%); the fiesta timer brings one within 2700 s.
        val atAttach = balloons().size
        assertTrue(atAttach <= 1)
        // This is one second past the 2700 s bound, so the timer has fired at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2701))
        assertTrue(balloons().size > atAttach)
        val beforeFiesta = balloons().size
        landscape.runAction("fiesta")
        // The fiesta action adds exactly 12 balloons at once, without any time passing.
        assertEquals(beforeFiesta + 12, balloons().size)

        // Wind and lift carry them out of the sky, where they dispose themselves.
        repeat(3000) { renderer.ticker.tick(100) }
        // Ticks of 100 each, repeated 3000 times, must carry every balloon, fiesta ones included,
        // off the sky and out of the container.
        assertEquals(0, balloons().size)
    }

    @Test
    fun noBalloonComesWhilePaused() {
        val layer = attachLayer()
        val atAttach = layer.getContainer().getChildren().size
        // While play is off, the same 2701 s wait adds no child; once play is back on, the next
        // wait adds one.
        landscape.setPlay(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2701))
        assertEquals(atAttach, layer.getContainer().getChildren().size)
        landscape.setPlay(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2701))
        assertTrue(layer.getContainer().getChildren().size > atAttach)
    }
}
