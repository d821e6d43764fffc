package app.scene.base

import animal.Animal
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
        fun getSlope(z: Float) = 2f / 35f
    }

    val stage = Container().also { it.name = "village" }
    val tree: ActorView get() = villageLandscape.getActorView()
    val taskQueue = TaskQueue()
    val terrain = Terrain()
    val soundManager = SoundManager()
    var navigation = Navigation(emptyMap())
    var seasonController = LevelStore(emptyList())
    /** Depth past which an actor walking between points 9 and 3 is pulled back (the pond edge). */
    var edgeZ = Float.MAX_VALUE
    /** Tint of the actors' ground shadows. */
    var overlayColor = 0x000000
    var disposed = false
        private set
    var snowmanDisplay: SpineActor? = null
    lateinit var grandpa: SpineActor
    lateinit var cat: Animal
    var dog: SpineActor? = null
    val milkBowl = MilkBowl(this)

    /** Screen x of the view's edge on side dir (1 left, 2 right). */
    fun screenXOf(dir: Int) = if (dir == 1) 0f else tree.getProjection().viewWidth

    /**
     * Reads {"points": {"8": [x, z]…}, "main", "edgeZ", "projection": {focalLength, cameraHeight, horizonY, centerX, viewWidth},
     * "levels": [{"id", "z", "start", "end", "up"/"down": [clip, flip], "gates": [{"x", "rules": [kind…]}]}]}.
     */
    fun load(text: String) {
        val o = Json.parseToJsonElement(text).jsonObject
        fun JsonElement.f() = jsonPrimitive.float
        navigation = Navigation(o["points"]?.jsonObject?.entries?.associate { (k, v) -> k.toInt() to Vector2(v.jsonArray[0].f(), v.jsonArray[1].f()) } ?: emptyMap())
        o["edgeZ"]?.let { edgeZ = it.f() }
        o["projection"]?.jsonObject?.let { p ->
            tree.getProjection().apply {
                p["focalLength"]?.let { focalLength = it.f() }
                p["cameraHeight"]?.let { cameraHeight = it.f() }
                p["horizonY"]?.let { horizonY = it.f() }
                p["centerX"]?.let { centerX = it.f() }
                p["viewWidth"]?.let { viewWidth = it.f() }
            }
        }
        fun transition(e: JsonElement?) = e?.jsonArray?.let { LandscapeInfoHelper.Transition(it[0].jsonPrimitive.content, it[1].jsonPrimitive.boolean) }
        val levels = o["levels"]?.jsonArray?.map { e ->
            val l = e.jsonObject
            val id = LevelId.fromId(l["id"]!!.jsonPrimitive.content)
            val gates = l["gates"]?.jsonArray?.map { g ->
                Target(g.jsonObject["x"]!!.f(), id).apply { rules = g.jsonObject["rules"]!!.jsonArray.map { Target.Rule(it.jsonPrimitive.int) }.toTypedArray() }
            } ?: emptyList()
            LandscapeInfoHelper(id, l["z"]!!.f(), LandscapeInfoHelper.Bounds(l["start"]!!.f(), l["end"]!!.f()), gates, transition(l["up"]), transition(l["down"]))
        } ?: emptyList()
        seasonController = LevelStore(levels, LevelId.fromId(o["main"]?.jsonPrimitive?.content ?: "bench"))
    }

    fun dispose() {
        disposed = true
        milkBowl.dispose()
    }
}
