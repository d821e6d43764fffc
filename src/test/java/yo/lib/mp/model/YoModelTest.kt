/*
 * Checks the model's startup and option persistence against files written through ModelFiles. The
 * load task must pick up the stored options, locations and selected location, and then start
 * billing. Options must fire a change for each setter and restore from the saved JSON. Both tests
 * rely on ModelTests.setUp having set the context and the billing factory first.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.core.options.GeneralOptions
import yo.core.options.Options
import yo.lib.mp.model.ModelTests.json
import yo.lib.mp.model.ModelTests.run
import yo.lib.mp.model.options.UiOptions

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    @Before
    fun setUp() = ModelTests.setUp()

    @Test
    fun loadTaskLoadsStoredOptionsAndLocationsThenStartsBilling() {
        // The files are written before the load task runs; the location's landscapeId is what
        // findLandscapeIdForLocationId is later expected to return.
        ModelFiles.write("options", json("""{"general":{"regionsUpgraded":true}}"""))
        ModelFiles.write("locations", json("""{"infos":[{"id":"524901","name":"Moscow","timeZone":3,"landscapeId":"native.village"}]}"""))
        ModelFiles.write("locationManager", json("""{"selectedId":"524901"}"""))
        assertTrue(run(YoModel.loadTask).isSuccess)
        assertTrue(GeneralOptions.isRegionsUpgraded())
        assertEquals("524901", YoModel.locationManager.getSelectedId())
        assertEquals("native.village", YoModel.landscapeManager.findLandscapeIdForLocationId("524901"))
        assertTrue(YoModel.billingController.isStarted)
        // The factory set in setUp returns a NoPurchaseBillingService carrying the id it was asked
        // for, so this checks that the controller chose the play service.
        assertEquals("play", YoModel.billingController.service.id)
    }

    @Test
    fun optionsSaveWritesEverySectionAndLoadReadsItBack() {
        Options.load()
        var changes = 0
        val listener: (Any?) -> Unit = { changes++ }
        Options.onChange.add(listener)
        UiOptions.Hud.inspector.setVisible(false)
        GeneralOptions.setDigestsDiscarded(true)
        Options.onChange.remove(listener)
        // Each setter fires one change, giving a count of 2; the listener is removed first, so the
        // loads below add nothing to the count.
        assertEquals(2, changes)
        val saved = checkNotNull(ModelFiles.read("options"))
        // An empty options object makes load fall back to defaults: inspector visible, digests not
        // discarded. Restoring the saved copy then shows that both changes were in it.
        ModelFiles.write("options", JsonObject(emptyMap()))
        Options.load()
        assertTrue(UiOptions.Hud.inspector.isVisible())
        assertFalse(GeneralOptions.isDigestsDiscarded())
        ModelFiles.write("options", saved)
        Options.load()
        assertFalse(UiOptions.Hud.inspector.isVisible())
        assertTrue(GeneralOptions.isDigestsDiscarded())
    }
}
