package village

import animal.Animal
import animal.ChillActivity
import app.scene.base.ActionContext
import app.scene.base.VillageLandscape
import app.scene.base.VillageLifePart
import app.scene.grandpadog.BenchScene
import app.scene.grandpadog.GrandmaActionScene
import app.scene.grandpadog.GrandpaDogPlayScene
import app.scene.grandpadog.GrandpaActor
import app.spine.SpineActor
import app.script.ScriptBase
import app.task.TaskQueue
import appcore.ContextHolder
import cat.script.CatActor
import dog.DogActor
import dog.DogBoneScript
import dog.DogFetchBehavior
import dog.SitMusicScript
import grandma.GrandmaMilking
import grandma.GrandmaScript
import grandma.GrandmaUserWalk
import grandma.GrandmaWalk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeInfoHelper.LevelId
import launcher.onGl
import location.LocationInfo
import loopback.LoopbackServer
import moment.MomentModel
import landscape.LandscapeLoadTask
import landscape.LandscapeTaskFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import platform.AppConfig
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.NativeLandscapeIds
import time.Moment
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The native village built by the landscape factory on the GL thread, as the app does, with its cast. */
@RunWith(RobolectricTestRunner::class)
class VillageCastTest {
    private val renderer = Renderer()
    private lateinit var task: LandscapeLoadTask
    private lateinit var life: VillageLifePart

    /**
     * Everything that reads or changes the landscape has to go through the renderer's GL thread.
     */
    private fun <T> onGl(f: () -> T): T = renderer.onGl(10, f)

    /** n frames of 100 ms for every actor of the village. */
    private fun frames(n: Int) = onGl {
        // The Spine update (0.1 s) and the actor tick (100 ms) move by the same amount, so
        // animation and actor logic see the same frame.
        repeat(n) { life.stage.children.filterIsInstance<SpineActor>().forEach { it.spineObject.update(0.1f); it.tick(100) } }
    }

    /** The app's clock (SystemClock, that the actors' idle ticks wait on) moves on by ms. */
    private fun clock(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Before
    fun buildVillage() {
        ContextHolder.context = RuntimeEnvironment.getApplication()
        AppConfig.isDebug = true
        // noon of today: the hours of the villagers' days
        val context = LandscapeContext(renderer, MomentModel().apply {
            // DAY is 86400000 ms. Dividing and multiplying by DAY drops the time of day (UTC
            // midnight), and DAY / 2 adds 12 h: e.g. 1.5 days becomes 1 day + 12 h.
            moment.time = System.currentTimeMillis() / DAY * DAY + DAY / 2
            location.select(LocationInfo(Json.parseToJsonElement("""{"id": "1"}""").jsonObject))
        })
        // The load task is created and started on the GL thread, as in the app.
        task = onGl { LandscapeTaskFactory.create(context, NativeLandscapeIds.VILLAGE).also { it.start() } }
        life = (task.landscape as VillageLandscape).lifePart
        // One frame gives every actor its first update before a test starts.
        frames(1)
    }

    private fun waitFor(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        // Polls on the GL thread every 20 ms and fails the assertion after 60 s of wall-clock
        // time.
        while (!onGl(f)) assertTrue(System.currentTimeMillis() < end).also { Thread.sleep(20) }
    }

    /** The village's clock (UTC, the place's zone) at that month, day and hour of 2025. */
    private fun at(month: Int, day: Int, hour: Int) = onGl {
        task.landscape.context.momentModel.moment.assign(Moment(LocalDateTime.of(2025, month, day, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), 0f, false))
    }

    /** Makes it snow hard (-20 °C) at the place: its weather as the app loads it from the weather server. */
    private fun snowfall() {
        // The weather is fetched from the loopback server, so it must be running until
        // precipitation shows.
        val server = LoopbackServer().start()
        val model = task.landscape.context.momentModel
        onGl {
            // Selecting the SNOWY_ID location points the current-weather loader at the snowy
            // place.
            model.location.select(LocationInfo(Json.parseToJsonElement("""{"id": "${LoopbackServer.SNOWY_ID}"}""").jsonObject))
            model.weather.currentLoader.createLoadTask(true, 60000L, false).start()
        }
        waitFor { model.weather.current.precipitation.isActive() }
        server.stop()
    }

    /** Grandma has just set the milk bowl out, full. */
    private fun bowlOut() {
        onGl { task.landscape.requireInfo().setGmtTimestamp("milk_bowl_takeout_timestamp"); life.milkBowl.emptyAfterLoad() }
        // The bowl is only usable once attached to the stage, which happens after later frames.
        waitFor { life.milkBowl.isAttached }
    }

    private companion object {
        const val DAY = 86400000L
    }

    @Test
    fun theCastJoinsTheStageAndStartsItsDay() {
        // The indices of started follow this list, so index 0 is grandpa.
        val cast = onGl { listOf(life.grandpa, life.grandma(), life.dog!!, life.cat) }
        val started = BooleanArray(4)
        val end = System.currentTimeMillis() + 60000
        // idle ticks come after 2-5 s (debug), then each actor runs a script of its day
        while (System.currentTimeMillis() < end && !started.all { it }) {
            frames(1)
            onGl { cast.forEachIndexed { i, a -> if (a.getScript() != null) started[i] = true } }
            // grandpa's day may first send grandma on a walk (5%, 10% more in winter)
            onGl { if (life.grandma().getScript() is GrandmaWalk || life.grandma().getScript() is GrandmaUserWalk) started[0] = true }
            // Each loop moves the clock 100 ms, so a 2-5 s idle wait takes 20-50 loops.
            clock(100)
        }
        // This is checked after the loop, so a failed load reports its error instead of a missing
        // name.
        assertTrue("${task.error}", task.isSuccess)
        val names = onGl { life.stage.children.map { it.name }.toSet() }
        assertTrue(names.toString(), names.containsAll(listOf("grandpa", "grandma", "dog", "cat", "cow", "horse", "tractor", "stool", "pig",
            "tree_spn", "tree_add_spn", "well_spn", "stump_spn", "snowman_spn", "door_spn")))
        assertEquals(listOf(true, true, true, true), started.toList())
    }

    @Test
    fun grandmasWalkTakesHerFromTheDoorAcrossTheVillage() {
        val grandma = life.grandma()
        waitFor { grandma.isLoaded }
        val far = onGl { life.navigation.node(15).position.x }
        // The running script is cancelled first, so only the walk drives her.
        onGl { grandma.getScript()?.cancel(); grandma.runScript(GrandmaWalk(grandma)) }
        var nearest = Float.MAX_VALUE
        // 600 frames are 60 s of village time. The closest approach is kept because she may turn
        // back once there.
        repeat(600) { frames(1); onGl { nearest = minOf(nearest, kotlin.math.abs(grandma.worldX - far)) } }
        // she stops short of the point by at most her stop clip's estimated distance
        assertTrue("$nearest", nearest < 150f)
    }

    @Test
    fun theBenchRoutineBringsGrandpaAndGrandmaTogetherThenEndsBothScripts() {
        val (routine, sides) = onGl {
            val grandpa = life.grandpa as GrandpaActor
            val grandma = life.grandma()
            // Both are cleared so the bench scripts are the only ones they run.
            listOf(grandpa, grandma).forEach { it.getScript()?.cancel() }
            val side = VillageInteractions.GrandmaBench(grandma, false)
            grandma.runScript(side)
            val bench = BenchScene(grandpa)
            grandpa.runScript(bench)
            Pair(BenchSleepRoutine(bench, side, VillageRoutine.StartNow.NOW), listOf(bench, side))
        }
        frames(5)
        // After 5 frames both sides are joined in one group, in the order bench, side.
        assertEquals(sides, sides[0].group())
        // The task queue entries mark both as busy while the routine runs.
        assertTrue(onGl { life.taskQueue.has("grandpa_bench") && life.taskQueue.has("grandma_bench") })
        var n = 0
        // The cap of 400 frames (40 s) keeps a stuck routine from hanging the test.
        while (!routine.finished && n++ < 400) frames(1)
        assertTrue(routine.finished && sides.all { it.isFinished && !it.isCancelled })
        // Both entries must be gone once the routine ends.
        assertTrue(onGl { !life.taskQueue.has("grandpa_bench") && !life.taskQueue.has("grandma_bench") })
    }

    @Test
    fun theDirectorMakesNoSceneWhenNobodyIsFreeAndTheDogsBuriedBoneStaysInTheLandscapeInfo() {
        onGl {
            val dog = life.dog as DogActor
            dog.isVisible = false
            life.grandma().isVisible = true
            // With the dog hidden and grandma at home in sight, the director has nobody free and
            // returns null.
            assertNull(life.interactions.createScript(true))
            dog.setBone(dog.BoneData(120f, LevelId.TREE))
        }
        val json = checkNotNull(task.landscape.requireInfo().getJson("bone"))
        // setBone writes the spot into the landscape info at once, in this exact JSON form.
        assertEquals("{\"x\":120.0,\"level\":\"tree\"}", json.toString())
        // A new DogActor reads the bone back from the landscape info when it loads.
        val again = onGl { DogActor(life.tree).also { it.loadIfNeeded(null) } }
        frames(1)
        assertEquals(Pair(120f, LevelId.TREE), onGl { again.getBone()!!.let { Pair(it.x, it.level) } })
    }

    @Test
    fun theDogsDayDigsUpItsBuriedBoneAndBuriesItAgainKeepingTheSpotInTheLandscapeInfo() {
        val dog = life.dog as DogActor
        waitFor { dog.isLoaded }
        onGl { dog.setBone(dog.BoneData(-200f, LevelId.TREE)) }
        val clips = HashSet<String>()
        var dugUp = false
        fun buried() = dugUp && onGl { dog.getBone() } != null
        // the day's picks are random (a chest, a happy dig leaving the bone): it starts over until the dog digs its bone up
        var tries = 0
        // At most 10 fresh starts of the dog's day.
        while (!buried() && tries++ < 10) {
            onGl { dog.getScript()?.cancel(); dog.isVisible = false; dog.playIdle() }
            var n = 0
            // A ChillActivity in the chain means this day went on without digging, so the loop
            // starts it over.
            while (!buried() && n++ < 3000 && onGl { chain(dog).none { it is ChillActivity } }) {
                frames(1)
                // Active with no bone means the bone is out of the ground. buried() then waits for
                // it to be set again.
                onGl { clips.add(dog.trackNames[0]); dugUp = dugUp || dog.active && dog.getBone() == null }
            }
        }
        assertTrue("$clips", buried() && clips.any { it.startsWith("scene/digs/bone_start") } && "scene/digs/bone_end" in clips)
        // dug up 40 units short of the bone, buried 40 units ahead: back in its spot, kept for the next start
        val json = checkNotNull(task.landscape.requireInfo().getJson("bone")).jsonObject
        // The 1-unit tolerance covers -200 - 40 + 40 in floats.
        assertEquals(-200f, json["x"].toString().toFloat(), 1f)
        assertEquals("\"tree\"", json["level"].toString())
        assertTrue(onGl { !dog.active })
    }

    @Test
    fun grandmaAndGrandpaPickTheirScriptsByHourSeasonAndWeather() {
        val grandma = life.grandma()
        val grandpa = life.grandpa as GrandpaActor
        waitFor { grandma.isLoaded && grandpa.isLoaded }
        bowlOut() // no errands with the bowl
        fun grandmaPicks() = onGl {
            (life.cat as Animal).levelId = LevelId.ROAD // not up the tree: no play with grandma
            (1..30).mapNotNull { grandma.getScript()?.cancel(); grandma.chooseScript(); (grandma.getScript() as? GrandmaScript)?.id }.toSet()
        }
        // grandma at home is in sight: grandpa sends her on no walks
        fun grandpaPicks() = onGl {
            grandma.isVisible = true
            (1..40).mapNotNull { grandpa.getScript()?.cancel(); grandpa.start(); (grandpa.getScript() as? ActionContext)?.id }.toSet()
                .also { grandpa.getScript()?.cancel(); grandma.isVisible = false }
        }
        at(7, 15, 3)
        // At 3 am grandma picks no script.
        assertEquals(emptySet<String>(), grandmaPicks())
        at(7, 15, 12)
        // at noon the never-done milking comes first, and it is remembered when done
        val milking = onGl { grandma.chooseScript(); grandma.getScript() as GrandmaMilking }
        var n = 0
        while (milking.isRunning && n++ < 3000) frames(1)
        // After milking, the stool is hidden again.
        assertTrue(milking.isFinished && !milking.isCancelled && !life.milkingStool.isVisible)
        assertTrue(task.landscape.requireInfo().getTimestamp("cow_milking_timestamp") > 0)
        assertEquals(setOf("grandma_wander", "grandma_sit", "grandma_walk"), grandmaPicks())
        val summer = grandpaPicks()
        assertTrue(summer.toString(), summer.size > 3 && "snow" !in summer && "winter_walk" !in summer)
        at(1, 15, 12)
        assertEquals(setOf("grandma_wander", "grandma_walk"), grandmaPicks())
        val winter = grandpaPicks()
        assertTrue(winter.toString(), winter.size > 3 && "dance" !in winter && "walk" !in winter)
        // Hard snow leaves grandma nothing to pick and grandpa only "snow".
        snowfall()
        assertEquals(emptySet<String>(), grandmaPicks())
        assertEquals(setOf("snow"), grandpaPicks())
    }

    @Test
    fun theMonaLisaRoutinePosesGrandmaWhileGrandpaPaintsHer() {
        val grandpa = life.grandpa as GrandpaActor
        val grandma = life.grandma()
        waitFor { grandma.isLoaded && grandpa.isLoaded }
        val (routine, sides) = onGl {
            listOf(grandpa, grandma).forEach { it.getScript()?.cancel() }
            // as the director makes it: grandma poses by the easel, grandpa paints
            val side = VillageInteractions.GrandmaBench(grandma, true)
            grandma.runScript(side)
            val artist = GrandmaActionScene(grandpa)
            grandpa.runScript(artist)
            Pair(GrandmaMonaLisaScene(artist, side, VillageRoutine.StartNow.NOW), listOf(artist, side))
        }
        val clips = listOf(HashSet<String>(), HashSet<String>())
        var n = 0
        // The cap of 1000 frames (100 s) keeps a stuck routine from hanging the test.
        while (!routine.finished && n++ < 1000) {
            frames(1)
            // trackNames[0] is the clip on the first track. Each side must stay visible until its
            // script has finished.
            onGl { sides.forEachIndexed { i, s -> clips[i].add(s.actor.trackNames[0]); assertTrue(s.actor.isVisible || s.isFinished) } }
        }
        assertTrue(routine.finished && sides.all { it.isFinished && !it.isCancelled } && sides[0].group() == sides)
        assertTrue("$clips", clips[0].containsAll(listOf("artist/monalisa/start", "artist/monalisa/paint_6", "artist/monalisa/look_7", "artist/monalisa/finish")))
        assertTrue("$clips", clips[1].containsAll(listOf("monalisa/start", "monalisa/idle", "monalisa/reaction")))
    }

    /** The scripts a runs, outermost first. */
    private fun chain(a: SpineActor): List<ScriptBase> =
        generateSequence(a.getScript()) { (it as? ActionContext)?.currentChild?.takeIf { c -> c.isRunning } }.toList()

    @Test
    fun theCatPicksItsLevelThenReachesTheMilkBowlTheBenchOrTheTree() {
        val cat = life.cat as CatActor
        waitFor { cat.isLoaded && life.grandma().isLoaded }
        /** One walk of the cat's day (from its play tick) after setUp: its level once done() holds. */
        fun walk(setUp: () -> Unit, done: () -> Boolean): LevelId {
            // setUp runs after the cancel and before start(), so the day's pick sees its state.
            onGl { cat.getScript()?.cancel(); setUp(); cat.start() }
            val end = System.currentTimeMillis() + 60000
            while (!onGl(done)) {
                assertTrue(onGl { "${cat.worldX} ${cat.levelId} ${cat.trackNames[0]} ${chain(cat).map { it.javaClass.simpleName }}" }, System.currentTimeMillis() < end)
                frames(1)
                // The clock moves only while the cat has no script, to bring its next play tick.
                if (onGl { cat.getScript() == null }) clock(20) // its play tick comes on the clock
            }
            return onGl { cat.levelId }
        }
        bowlOut()
        // the bowl is out and full: the cat drinks from it
        assertEquals(LevelId.BENCH, walk({}) { life.gameTimes.lastMilkBowlVisit() > 0 })
        // One drink leaves the bowl at 0.66 of full.
        assertEquals(0.66f, onGl { life.milkBowl.fullness }, 1e-6f)
        // no bowl, grandma on the bench: she pets the cat there
        val bench = VillageInteractions.GrandmaBench(life.grandma(), false)
        // Disposing of the bowl leaves grandma on the bench as the cat's goal.
        assertEquals(LevelId.BENCH, walk({ life.milkBowl.dispose(); life.grandma().runScript(bench) }) { life.gameTimes.lastBenchVisit() > 0 })
        // grandpa fishing: the cat watches from the tree
        assertEquals(LevelId.TREE, walk({ bench.cancel(); life.taskQueue.add(TaskQueue.Task("fishing", null)) }) { cat.trackNames[0].startsWith("scene/fisher/") })
    }

    /** Grandpa out of the view and the dog shown on the road, neither in a script. */
    private fun dogAloneOnTheRoad(grandpa: GrandpaActor, dog: DogActor) {
        listOf(grandpa, dog).forEach { it.getScript()?.cancel() }
        grandpa.isVisible = false
        dog.levelId = LevelId.ROAD
        dog.isVisible = true
    }

    @Test
    fun grandpaPlaysFetchWithTheDogUntilHePetsItAndGoesHome() {
        val grandpa = life.grandpa as GrandpaActor
        val dog = life.dog as DogActor
        waitFor { grandpa.isLoaded && dog.isLoaded }
        val scene = onGl {
            dogAloneOnTheRoad(grandpa, dog)
            // the dog about on the road, in nothing it would join: the director makes the fetch game, grandpa runs it
            (life.interactions.createScript(false) as GrandpaDogPlayScene).also { grandpa.runScript(it) }
        }
        val clips = HashSet<String>()
        var fetch: DogFetchBehavior? = null
        var n = 0
        while (!scene.isFinished && n++ < 10000) {
            frames(1)
            onGl {
                clips.addAll(listOf(grandpa.trackNames[0], dog.trackNames[0], dog.trackNames[2]))
                // The first fetch behaviour seen is kept, because it leaves the chain once it is
                // done.
                fetch = fetch ?: chain(dog).filterIsInstance<DogFetchBehavior>().firstOrNull()
            }
        }
        // The cap of 10000 frames lets the fetch game run to its end.
        assertTrue(onGl { "$n ${chain(grandpa)} ${chain(dog)} ${dog.levelId} $clips" }, scene.isFinished && !scene.isCancelled && fetch!!.isFinished && !fetch!!.isCancelled)
        // a stick thrown (or a sausage) and fetched, then the dog petted
        assertTrue("$clips", clips.any { it in listOf("dog/stick_play/throw_stick", "dog/sosiska") } && "dog/stick_play/pet_the_dog" in clips &&
            clips.any { it in listOf("idle/tracks/head_stick_up", "jump/default_head_stick", "scene/eat/sausage") })
        // Afterwards nobody is busy, the dog is standing and the stick is fully hidden.
        assertTrue(onGl { !life.interactions.isBusy() && !dog.lying && dog.stickAlpha == 0f })
    }

    @Test
    fun theDogSittingToTheMusicStandsUpAndEndsItsScriptOnceTheMusicHasStopped() {
        val grandpa = life.grandpa as GrandpaActor
        val dog = life.dog as DogActor
        waitFor { dog.isLoaded }
        val sit = onGl { dogAloneOnTheRoad(grandpa, dog); SitMusicScript(dog).also { dog.runScript(it) } }
        var n = 0
        // 600 frames (60 s) are enough for the music to stop and the dog to stand up.
        while (!sit.isFinished && n++ < 600) frames(1)
        assertTrue(onGl { "${chain(dog)} ${dog.trackNames.toList()}" }, sit.isFinished)
    }

    @Test
    fun grandpaAndTheDogPlayTheStickGameToItsEnd() {
        val grandpa = life.grandpa as GrandpaActor
        val dog = life.dog as DogActor
        waitFor { grandpa.isLoaded && dog.isLoaded }
        // the dog about on the road in its day: the director makes one of its games at random (any other is dropped
        // and made again) until it makes the stick game, grandpa runs it
        val scene = onGl {
            var s: ActionContext? = null
            var tries = 0
            // current is reset on each try, so the director makes a new game. After 40 tries s may
            // be null and checkNotNull fails.
            while (life.interactions.current !is DogStickPlayScene && tries++ < 40) {
                life.interactions.current = null
                dogAloneOnTheRoad(grandpa, dog)
                listOf(grandpa, dog).forEach { it.clearActivity() }
                // A running DogBoneScript is what puts the dog "in its day" for the director.
                dog.runScript(DogBoneScript(dog))
                s = life.interactions.createScript(false)
            }
            checkNotNull(s).also { grandpa.runScript(it) }
        }
        val game = onGl { life.interactions.current as DogStickPlayScene }
        val clips = HashSet<String>()
        var n = 0
        while (!(game.finished && scene.isFinished) && n++ < 10000) {
            frames(1)
            // The clock moves 100 ms per frame, so waits on SystemClock keep pace with the frames.
            clock(100)
            onGl { clips.addAll(listOf(grandpa.trackNames[0], dog.trackNames[0])) }
        }
        assertTrue(onGl { "$n ${chain(grandpa)} ${chain(dog)} $clips" }, game.finished && scene.isFinished && !scene.isCancelled)
        // the stick thrown, the dog runs for it and brings it back; then both are free
        assertTrue("$clips", "dog/stick_play/throw_stick" in clips && "scene/stick_play/run_for_stick" in clips && "scene/stick_play/drop_stick" in clips)
        assertTrue(onGl { !life.interactions.isBusy() && !grandpa.hasActivity() && !dog.hasActivity() })
    }
}
