/*
 * Tests how landscape info is built from manifests and persisted. A manifest read from a local
 * folder, or fetched from a LoopbackServer, fills the LandscapeInfoCollection entry keyed by that
 * path or URL. A server version.json that differs from the manifest's version flags a redownload.
 * An info's trial counter, orientation transform, attributes and manifest come back after apply
 * and reload. setUp reloads the collection so each test starts from stored state.
 */
package yo.lib.mp.model.landscape

import appcore.ContextHolder
import java.io.File
import loopback.LoopbackServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.ModelTests
import yo.lib.mp.model.ModelTests.json
import yo.lib.mp.model.ModelTests.run

@RunWith(RobolectricTestRunner::class)
class LandscapeInfoTest {
    /**
     * Version 1 matches the first version.json written below. The water maskRect's fourth value,
     * 20, is the height asserted later. Only water and depth views are given.
     */
    private val manifest = """{"name":"Lake","version":1,"premium":true,"defaultView":{"water":{"maskRect":[0,10,100,20]},"depth":{}}}"""

    @Before
    fun setUp() {
        ModelTests.setUp()
        LandscapeInfoCollection.load()
    }

    /**
     * Creates the folder under the app's files dir and returns it; mkdirs does nothing if the
     * folder already exists.
     */
    private fun folder(name: String) = File(ContextHolder.context.filesDir, name).also { it.mkdirs() }

    @Test
    fun manifestIsReadFromTheLandscapeFolderIntoItsInfo() {
        val dir = folder("lake")
        File(dir, "manifest.json").writeText(manifest)
        assertTrue(run(LandscapeManifestLoadTask(dir.path)).isSuccess)
        val info = LandscapeInfoCollection.get(dir.path)
        assertEquals("Lake", info.manifest.name)
        assertTrue(info.isPremium())
        val view = info.defaultView.manifest
        assertEquals(20f, checkNotNull(view.water?.maskRect).height)
        assertNotNull(view.depthInfo)
        assertNull(view.parallaxInfo)
        // The manifest gives no hudConflictLevel, which reads back as -1.
        assertEquals(-1, view.hudConflictLevel)

        // A folder without manifest.json finishes with an error instead of success.
        assertNotNull(run(LandscapeManifestLoadTask(folder("empty").path)).error)
    }

    @Test
    fun remoteManifestIsFetchedFromTheLandscapeServerAndItsVersionChecked() {
        val root = folder("server")
        File(root, "lake").mkdirs()
        File(root, "lake/manifest.json").writeText(manifest)
        val server = LoopbackServer(root).start()
        try {
            val url = server.landscapeUrl("lake")
            assertTrue(run(LandscapeManifestLoadTask(url)).isSuccess)
            val info = LandscapeInfoCollection.get(url)
            assertEquals("Lake", info.manifest.name)
            // Loading by URL also leaves a local copy of the manifest under localPath.
            assertTrue(File(checkNotNull(info.localPath), "manifest.json").exists())

            File(root, "lake/version.json").writeText("""{"version":1}""")
            run(ServerVersionCheckTask(url))
            // Version 1 equals the manifest's version, so no redownload is pending; version 2 sets
            // isRedownloadPending.
            assertFalse(info.isRedownloadPending)
            File(root, "lake/version.json").writeText("""{"version":2}""")
            run(ServerVersionCheckTask(url))
            assertTrue(info.isRedownloadPending)
        } finally {
            server.stop()
        }
    }

    @Test
    fun infoStateIsSavedAndLoadedBack() {
        val info = LandscapeInfo(folder("saved").path)
        info.manifest = LandscapeManifest(json(manifest))
        info.trialDaysCounter = 1
        info.getOrientationInfo(2).transform = LandscapeTransform().also { it.scale = 2f; it.pan.x = 5f }
        info.setAttribute("bone", json("""{"x":1}"""))
        LandscapeInfoCollection.put(info)
        info.apply()
        // After the reload, get returns the state that apply stored, and the default native
        // landscape is present too.
        LandscapeInfoCollection.load()
        val loaded = LandscapeInfoCollection.get(info.id)
        assertEquals(1, loaded.trialDaysCounter)
        assertEquals(5f, checkNotNull(loaded.getOrientationInfo(2).transform).pan.x)
        assertEquals(json("""{"x":1}"""), loaded.getJson("bone"))
        assertEquals("Lake", loaded.manifest.name)
        assertNotNull(LandscapeInfoCollection.getOrNull(NativeLandscapeIds.DEFAULT))
    }
}
