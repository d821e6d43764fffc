package app.scene.base

import animal.Animal
import app.creature.Creature
import app.scene.grandpadog.GrandpaActor
import app.scene.pig.PigActor
import cat.script.CatActor
import dog.DogActor
import grandma.Grandma
import milking.Stool
import platform.AppConfig
import village.GameTimes
import village.House
import village.VillageInteractions
import app.navigation.Navigation
import app.sound.SoundManager
import app.spine.SpineActor
import app.task.TaskQueue
import kotlinx.serialization.json.*
import landscape.LandscapeInfoHelper
import landscape.LandscapeInfoHelper.LevelId
import level.LevelStore
import math.Vector2
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.core.ActorView

/**
 * The live village of a VillageLandscape: the actors' layer, the numbered ground points and depth levels (from the
 * landscape's village.json), the activity board, props (milk bowl) and the cast that the village cast adds.
 */
class VillageLifePart(val villageLandscape: VillageLandscape) {
    /** Flat ground: the turn slow-down factor per unit of depth, the same at every depth. */
    class Terrain {
        /**
         * 2 / 35 ≈ 0.057 per unit of depth.
         */
        fun getSlope(z: Float) = 2f / 35f
    }

    val stage = Container().also { it.name = "village" }
    val tree: ActorView get() = villageLandscape.getActorView()
    val taskQueue = TaskQueue()
    val terrain = Terrain()
    val soundManager = SoundManager()
    /**
     * Empty until load; node() throws for every id before then.
     */
    var navigation = Navigation(emptyMap())
    /**
     * Holds no levels until load replaces it.
     */
    var seasonController = LevelStore(emptyList())
    /** Depth past which an actor walking between points 9 and 3 is pulled back (the pond edge). */
    var edgeZ = Float.MAX_VALUE
    /** Tint of the actors' ground shadows. */
    var overlayColor = 0x000000
    var disposed = false
        private set
    var snowmanDisplay: SpineActor? = null
    /**
     * These are lateinit: reading them before startCast throws.
     */
    lateinit var grandpa: GrandpaActor
    lateinit var cat: Animal
    var dog: SpineActor? = null
    val milkBowl = MilkBowl(this)

    // ---- the cast (made and started by startCast)
    val gameTimes = GameTimes()
    val interactions = VillageInteractions(this)
    val factory = GardenActorFactory(this)
    /** Debug taps cycle the humans' skins. */
    val tapSkinsEnabled: Boolean
        get() = AppConfig.isDebug
    /** The village's levels. */
    var locationInfos: List<LandscapeInfoHelper> = emptyList()
        private set
    lateinit var milkingStool: Stool
        private set
    private lateinit var grandmaActor: Grandma
    private lateinit var pigActor: PigActor
    private val house = House(this)
    private val creatureList = ArrayList<Creature>()

    fun grandma() = grandmaActor

    fun house() = house

    fun pig() = pigActor

    fun container(): Container = stage

    fun creatures(): List<Creature> = creatureList

    fun startGrandmaWalk() = grandmaActor.playScript(1)

    fun startGrandmaWinterWalk() = grandmaActor.startUserWalk()

    /**
     * Makes the cast and the props with the garden factory; each joins the stage once loaded, and grandpa, grandma,
     * the dog and the cat then start their days.
     */
    fun startCast() {
        val f = factory
        // These must come before the placements and loads below, which use these fields.
        grandmaActor = f.createRussianActor()
        dog = f.createDogActor()
        cat = f.createCatActor()
        grandpa = f.createGrandpaActor()
        pigActor = PigActor(tree)
        milkingStool = Stool(tree)
        f.placeAtPoint(pigActor, GardenActorFactory.HOME_POINT)
        // indoors at the door until his day brings him out: unplaced, his depth 0 projects to no finite place
        f.placeAtPoint(grandpa, GardenActorFactory.HOME_POINT)
        f.placeAtPoint(milkingStool, GardenActorFactory.STOOL_POINT)
        // The pig and the stool join the stage only after their own load completes.
        for (a in listOf(pigActor, milkingStool)) a.loadIfNeeded { stage.addChild(it) }
        for (a in listOf(f.createShadowActor(), f.createGreyHorseActor(), f.createTractorActor())) a.loadIfNeeded { it.show() }
        // A null result (nothing loaded) adds nothing.
        f.loadTree { it?.let(f::addTree) }.start()
        f.loadTreeAdd { it?.let(f::addTreeOverlay) }.start()
        f.loadWell { it?.let(f::addWell) }.start()
        f.loadWoodLog { it?.let(f::addStump) }.start()
        f.loadSnowman { f.setupSnowmanDisplay(it) }.start()
        f.loadDoor { house.attach(it) }.start()
        // shown (skins, light) but out of sight until their scripts bring them out
        for (a in listOf(grandmaActor, dog!!, cat, grandpa)) a.landscapeEvents.onReady { it.show(); it.isVisible = false }
        // Grandpa is placed but not started here.
        grandmaActor.loadIfNeeded { grandmaActor.start() }
        (dog as DogActor).let { d -> d.loadIfNeeded { d.start() } }
        (cat as CatActor).let { c -> c.loadIfNeeded { c.start() } }
        f.registerMoodIndicator()
    }

    /** Screen x of the view's edge on side dir (1 left, 2 right). */
    fun screenXOf(dir: Int) = if (dir == 1) 0f else tree.getProjection().viewWidth

    /**
     * Reads {"points": {"8": [x, z]…}, "main", "edgeZ", "projection": {focalLength, cameraHeight, horizonY, centerX, viewWidth},
     * "levels": [{"id", "z", "start", "end", "up"/"down": [clip, flip], "gates": [{"x", "rules": [kind…]}]}]}.
     */
    fun load(text: String) {
        val o = Json.parseToJsonElement(text).jsonObject
        fun JsonElement.f() = jsonPrimitive.float
        // JSON keys are strings: "8": [120, 40] becomes 8 → (120, 40); a non-numeric key throws.
        navigation = Navigation(o["points"]?.jsonObject?.entries?.associate { (k, v) -> k.toInt() to Vector2(v.jsonArray[0].f(), v.jsonArray[1].f()) } ?: emptyMap())
        // Without edgeZ the limit stays at Float.MAX_VALUE and no walker is pulled back.
        o["edgeZ"]?.let { edgeZ = it.f() }
        // Only the fields present overwrite the projection; the rest keep their values.
        o["projection"]?.jsonObject?.let { p ->
            tree.getProjection().apply {
                p["focalLength"]?.let { focalLength = it.f() }
                p["cameraHeight"]?.let { cameraHeight = it.f() }
                p["horizonY"]?.let { horizonY = it.f() }
                p["centerX"]?.let { centerX = it.f() }
                p["viewWidth"]?.let { viewWidth = it.f() }
            }
        }
        // Reads a two-element array [clip, flip]; an absent entry gives null.
        fun transition(e: JsonElement?) = e?.jsonArray?.let { LandscapeInfoHelper.Transition(it[0].jsonPrimitive.content, it[1].jsonPrimitive.boolean) }
        val levels = o["levels"]?.jsonArray?.map { e ->
            val l = e.jsonObject
            // id, z, start, end, and each gate's x and rules are required; a missing one throws.
            val id = LevelId.fromId(l["id"]!!.jsonPrimitive.content)
            val gates = l["gates"]?.jsonArray?.map { g ->
                Target(g.jsonObject["x"]!!.f(), id).apply { rules = g.jsonObject["rules"]!!.jsonArray.map { Target.Rule(it.jsonPrimitive.int) }.toTypedArray() }
            } ?: emptyList()
            LandscapeInfoHelper(id, l["z"]!!.f(), LandscapeInfoHelper.Bounds(l["start"]!!.f(), l["end"]!!.f()), gates, transition(l["up"]), transition(l["down"]))
        } ?: emptyList()
        locationInfos = levels
        // Without "main", the main level is "bench".
        seasonController = LevelStore(levels, LevelId.fromId(o["main"]?.jsonPrimitive?.content ?: "bench"))
    }

    fun dispose() {
        // The flag is set before the bowl is disposed.
        disposed = true
        milkBowl.dispose()
    }
}
