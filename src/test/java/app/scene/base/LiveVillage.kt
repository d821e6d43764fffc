package app.scene.base

import app.script.ScriptBase
import app.spine.SpineActor
import appcore.ContextHolder
import cat.script.CatActor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import launcher.onGl
import location.LocationInfo
import moment.MomentModel
import landscape.LandscapeTaskFactory
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** For Robolectric tests: the native village built by the landscape factory on its GL thread, as the app does. */
class LiveVillage {
    val renderer = Renderer()
    val life: VillageLifePart

    init {
        // The application context is set before the landscape factory runs.
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val context = LandscapeContext(renderer, MomentModel().apply {
            location.select(LocationInfo(Json.parseToJsonElement("""{"id": "1"}""").jsonObject))
        })
        // Built and started on the GL thread; the cast holds because the VILLAGE id is asked for.
        life = onGl { (LandscapeTaskFactory.create(context, NativeLandscapeIds.VILLAGE).also { it.start() }.landscape as VillageLandscape).lifePart }
    }

    fun <T> onGl(f: () -> T): T = renderer.onGl(60, f)

    /** A cat of its own (not the cast's), loaded from the village's skeleton files and shown on the stage. */
    fun loadCat(): CatActor {
        val loaded = CountDownLatch(1)
        // The callback adds the cat to the stage and shows it before releasing the latch.
        val cat = onGl { CatActor(life.tree).also { it.loadIfNeeded { c -> life.stage.addChild(c); c.show(); loaded.countDown() } } }
        // The wait is outside onGl, so the GL thread is not held while the cat loads.
        assertTrue(loaded.await(60, TimeUnit.SECONDS))
        return cat
    }

    /** Runs s on a in frames of 100 ms until done (by default: until s ends), at most n frames. */
    fun run(a: SpineActor, s: ScriptBase, n: Int = 3000, done: () -> Boolean = { s.isFinished }) = onGl {
        a.runScript(s)
        var i = 0
        // i++ < n caps the loop at n frames even if done never turns true.
        while (!done() && i++ < n) a.spineObject.update(0.1f).also { a.tick(100) }
        // On failure the message gives where the actor stopped and what it was playing.
        assertTrue("not done: $s at ${a.worldX}, ${a.worldZ}, playing ${a.trackNames.toList()}", done())
    }
}
