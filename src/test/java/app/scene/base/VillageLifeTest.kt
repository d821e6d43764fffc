/*
 * Uses a LiveVillage, which builds the native village on its GL thread, and reads and writes its
 * life part only inside onGl so all access stays on that thread. The bowl test resets the milk
 * bowl, waits for it to attach, sets a series of fullness values and updates the skeleton to see
 * where the full_to_empty clip sits. The region test selects three locations and records each
 * region event the detector sends.
 */
package app.scene.base

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The milk bowl and the region detector of the village as the landscape factory builds it. */
@RunWith(RobolectricTestRunner::class)
class VillageLifeTest {
    private val village = LiveVillage()
    private val life = village.life

    @Test
    fun theBowlsFullnessScrubsItsFullToEmptyClipAsTheCatDrinks() {
        // emptyAfterLoad() is called before load(), so the bowl starts empty of whatever an
        // earlier load left.
        val bowl = village.onGl { life.milkBowl.emptyAfterLoad(); life.milkBowl.load() }
        val end = System.currentTimeMillis() + 60000
        // The bowl attaches asynchronously, so this polls every 50 ms for up to 60 s. The
        // assertion after the loop reports a timeout.
        while (!village.onGl { life.milkBowl.isAttached } && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(village.onGl { bowl.parent == life.stage && life.taskQueue.has("milk_bowl") })
        // three drinks of 0.34 (CatActions); the clip stays where fullness puts it while the bowl plays
        val shown = village.onGl {
            listOf(0.66f, 0.32f, 0f).map { f ->
                life.milkBowl.fullness = f
                // A one-second update shows that the clip stays where fullness set it rather than
                // playing on.
                bowl.spineObject.update(1f)
                bowl.spineObject.state.getCurrent(0)!!.let { Triple(it.animationName, it.trackTime, it.isComplete) }
            }
        }
        // The times match (1 - fullness) times 30 frames, cut to a whole frame. For example, 0.34
        // x 30 = 10.2 gives 10 / 30, and 0.68 x 30 = 20.4 gives 20 / 30. A fullness of 0 reaches
        // the clip's end and marks it complete.
        assertEquals(listOf(Triple("full_to_empty", 10 / 30f, false), Triple("full_to_empty", 20 / 30f, false), Triple("full_to_empty", 1f, true)), shown)
    }

    @Test
    fun aLocationInAnotherRegionChangesTheRegionOnceAndTellsTheListeners() {
        val detector = life.villageLandscape.regionDetector
        val heard = ArrayList<RegionDetector.Region>()
        village.onGl {
            // The listener is added on the GL thread before any selection, so it hears every
            // change the three selections cause.
            detector.locationEvents.add { heard.add(it.region) }
            for (json in listOf("""{"id": "2", "cis": true, "regionId": "by"}""", """{"id": "3", "cis": true, "regionId": "kz"}""", """{"id": "4"}"""))
                life.villageLandscape.context.gameContext.select(LocationInfo(Json.parseToJsonElement(json).jsonObject))
        }
        // The second CIS location adds no event because the region does not change. The location
        // with no region data brings the region back to WEST.
        assertEquals(listOf(RegionDetector.Region.CIS, RegionDetector.Region.WEST), heard)
    }
}
