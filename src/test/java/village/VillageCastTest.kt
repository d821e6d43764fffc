package village

import app.scene.base.VillageLandscape
import app.scene.base.VillageLifePart
import app.scene.grandpadog.BenchScene
import app.scene.grandpadog.GrandpaActor
import app.spine.SpineActor
import appcore.ContextHolder
import dog.DogActor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeInfoHelper.LevelId
import location.LocationInfo
import moment.MomentModel
import nc.LandscapeLoadTask
import nc.LandscapeTaskFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.AppConfig
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The native village built by the landscape factory on the GL thread, as the app does, with its cast. */
@RunWith(RobolectricTestRunner::class)
class VillageCastTest {
    private val renderer = Renderer()
    private lateinit var task: LandscapeLoadTask
    private lateinit var life: VillageLifePart

    private fun <T> onGl(f: () -> T): T {
        var r: T? = null
        val done = CountDownLatch(1)
        renderer.getThreadController().post { r = f(); done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return r as T
    }

    /** n frames of 100 ms for every actor of the village. */
    private fun frames(n: Int) = onGl {
        repeat(n) { life.stage.children.filterIsInstance<SpineActor>().forEach { it.spineObject.update(0.1f); it.tick(100) } }
    }

    @Before
    fun buildVillage() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        AppConfig.isDebug = true
        // noon of today: the hours of the villagers' days
        val context = LandscapeContext(renderer, MomentModel().apply {
            moment.time = System.currentTimeMillis() / DAY * DAY + DAY / 2
            location.select(LocationInfo(Json.parseToJsonElement("""{"id": "1"}""").jsonObject))
        })
        task = onGl { LandscapeTaskFactory.create(context, NativeLandscapeIds.VILLAGE).also { it.start() } }
        life = (task.landscape as VillageLandscape).lifePart
        frames(1)
    }

    private companion object {
        const val DAY = 86400000L
    }

    @Test
    fun theCastJoinsTheStageAndStartsItsDay() {
        val cast = onGl { listOf(life.grandpa, life.grandma(), life.dog!!, life.cat) }
        val started = BooleanArray(4)
        val end = System.currentTimeMillis() + 60000
        // idle ticks come after 2-5 s (debug), then each actor runs a script of its day
        while (System.currentTimeMillis() < end && !started.all { it }) {
            frames(1)
            onGl { cast.forEachIndexed { i, a -> if (a.getScript() != null) started[i] = true } }
            Thread.sleep(100)
        }
        assertTrue("${task.error}", task.isSuccess)
        val names = onGl { life.stage.children.map { it.name }.toSet() }
        assertTrue(names.toString(), names.containsAll(listOf("grandpa", "grandma", "dog", "cat", "cow", "horse", "tractor", "stool", "pig",
            "tree_spn", "tree_add_spn", "well_spn", "stump_spn", "snowman_spn", "door_spn")))
        assertEquals(listOf(true, true, true, true), started.toList())
    }

    @Test
    fun theBenchRoutineBringsGrandpaAndGrandmaTogetherThenEndsBothScripts() {
        val (routine, sides) = onGl {
            val grandpa = life.grandpa as GrandpaActor
            val grandma = life.grandma()
            listOf(grandpa, grandma).forEach { it.getScript()?.cancel() }
            val side = VillageInteractions.GrandmaBench(grandma, false)
            grandma.runScript(side)
            val bench = BenchScene(grandpa)
            grandpa.runScript(bench)
            Pair(BenchSleepRoutine(bench, side, VillageRoutine.StartNow.NOW), listOf(bench, side))
        }
        frames(5)
        assertEquals(sides, sides[0].group())
        assertTrue(onGl { life.taskQueue.has("grandpa_bench") && life.taskQueue.has("grandma_bench") })
        var n = 0
        while (!routine.finished && n++ < 400) frames(1)
        assertTrue(routine.finished && sides.all { it.isFinished && !it.isCancelled })
        assertTrue(onGl { !life.taskQueue.has("grandpa_bench") && !life.taskQueue.has("grandma_bench") })
    }

    @Test
    fun theDirectorMakesNoSceneWhenNobodyIsFreeAndTheDogsBuriedBoneStaysInTheLandscapeInfo() {
        onGl {
            val dog = life.dog as DogActor
            dog.isVisible = false
            life.grandma().isVisible = true
            assertNull(life.interactions.createScript(true))
            dog.setBone(dog.BoneData(120f, LevelId.TREE))
        }
        val json = checkNotNull(task.landscape.requireInfo().getJson("bone"))
        assertEquals("{\"x\":120.0,\"level\":\"tree\"}", json.toString())
        val again = onGl { DogActor(life.tree).also { it.loadIfNeeded(null) } }
        frames(1)
        assertEquals(Pair(120f, LevelId.TREE), onGl { again.getBone()!!.let { Pair(it.x, it.level) } })
    }
}
