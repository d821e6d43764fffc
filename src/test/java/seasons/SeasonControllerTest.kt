/*
 * Checks season selection in two ways. A Landscape whose manifest carries a seasons string builds
 * its seasonController from it and updates the season as the moment model changes. A bare
 * SeasonController maps a season from one climate's calendar onto another climate's art.
 * ContextHolder.context is set at the start of each test, before any landscape or controller is
 * built.
 */
package seasons

import appcore.ContextHolder
import json.JsonUtils
import landscape.Landscape
import moment.MomentModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
class SeasonControllerTest {
    private val jan10 = 1704844800000L // 2024-01-10 UTC
    private val nov1 = 1698796800000L // 2023-11-01 UTC

    @Test
    fun theLandscapeSeasonComesFromItsManifestAndFollowsTheMoment() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val landscape = Landscape()
        landscape.context = LandscapeContext(Renderer(), MomentModel())
        landscape.info = LandscapeInfo("x").also {
            // Each entry is a start day as month.day plus a season id, so nov1 falls after 10.01,
            // and jan10 after 12.20 once the year wraps.
            it.manifest = LandscapeManifest(checkNotNull(JsonUtils.parse("{\"seasons\":\"12.20:winter/04.01:spring/06.01:summer/10.01:autumn\"}")))
        }
        landscape.init()
        val moment = landscape.context.momentModel.moment
        moment.time = nov1
        assertEquals("autumn", landscape.seasonController.getId())
        var changes = 0
        landscape.seasonController.onChange.add { changes++ }
        moment.time = jan10
        // The new time is followed by an onChange dispatch on the moment; the controller then
        // reports winter and fires its own onChange once.
        moment.onChange.dispatch(moment)
        assertEquals("winter", landscape.seasonController.getId())
        assertEquals(1, changes)
    }

    @Test
    fun aLocationSeasonIsShownWithTheLandscapeClimatesArt() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        // The mediterranean calendar of the assets says winter; continental art for it is "naked".
        assertEquals("naked", SeasonController(null, "mediterranian", "continental").seasonAt(jan10))
        // With a single climate, the calendar's own season is returned.
        assertEquals("winter", SeasonController(null, "continental").seasonAt(jan10))
        // Continental autumn has no mediterranean art: winter is shown.
        assertEquals("winter", SeasonController(null, "continental", "mediterranian").seasonAt(nov1))
    }
}
