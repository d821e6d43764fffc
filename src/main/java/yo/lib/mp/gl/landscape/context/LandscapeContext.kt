package yo.lib.mp.gl.landscape.context

import landscape.LandscapeContextDelta
import landscape.LandscapeStock
import location.GameContext
import location.LocationInfo
import model.LandscapeModel
import moment.MomentModel
import moment.MomentModelDelta
import landscape.LandscapeTaskFactory
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.ResourceAtlas
import time.TimeUtil
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

/**
 * What every landscape part sees of the world: the renderer, the place and time (moment model), its
 * weather and light. onChange carries a DeltaEvent of LandscapeContextDelta when the location, the
 * time or the weather changes.
 */
class LandscapeContext(val renderer: Renderer, val momentModel: MomentModel) {
    val model = LandscapeModel(momentModel)
    val onChange = EventDispatcher<DeltaEvent>()
    var eggHuntModel = EggHuntModel(null)
    var isPreloaded = false
    /** The render mode of the host (4: a still picture, no animation). */
    var mode = 0
    /** Reads the landscape's actor skeletons. */
    val spineManager = rs.lib.mp.spine.SpineManager()
    private var uiLoadTask: ResourceAtlas? = null
    /**
     * The stock is made on the first getStock(), not when the context is created.
     */
    private val stock = lazy { LandscapeStock(renderer) }
    private val environment = Environment()

    val gameContext: GameContext
        get() = momentModel.location

    val info: LocationInfo
        get() = gameContext.info

    init {
        momentModel.onChange.add { e ->
            val d = (e as DeltaEvent).delta as MomentModelDelta
            // A weather change marks light, snow and colours together; "all" passes the moment
            // model's own flag through.
            notify(LandscapeContextDelta(all = d.all, light = d.weather, snow = d.weather, colors = d.weather))
        }
        gameContext.onChange.add { notify(LandscapeContextDelta(location = true)) }
        // A change of time changes light and colours but not the location.
        momentModel.moment.onChange.add { notify(LandscapeContextDelta(light = true, colors = true)) }
    }

    private fun notify(delta: LandscapeContextDelta) = onChange.dispatch(DeltaEvent(delta))

    fun setUiLoadTask(task: ResourceAtlas) {
        uiLoadTask = task
    }

    /** The egg sprites live in the UI atlas. */
    fun isEggHuntAllowed(): Boolean = uiLoadTask?.isSuccess == true

    fun getLandscapeProvider(): LandscapeTaskFactory = LandscapeTaskFactory

    fun getStock(): LandscapeStock = stock.value

    /** m/s, positive to the right. The weather gives no wind here: a light breeze. */
    fun getWindSpeed(): Float = 3f

    fun getEnvironment(): Environment = environment

    /** The scene is seen outdoors: every landscape here is an outdoor scene (none shows a room's inside). */
    fun isOutdoor(): Boolean = true

    /** What the weather brings into the landscape, as flags: 1 = snow falling. */
    inner class Environment {
        val flags: Int
            get() = if (model.weather.current.precipitation.isSnow) 1 else 0

        /**
         * Infix "and" binds tighter than "!=", so this tests (flags and flag) != 0.
         */
        fun hasFlag(flag: Int) = flags and flag != 0
    }

    /** Day at the place: local time from 7:00 to 19:59. */
    fun isDaytime(): Boolean = TimeUtil.getHour(momentModel.moment.localTime) in 7..19

    /**
     * Fills tf (8 floats: rgba multipliers, rgba adds) with the light at the place, hazed towards the
     * sky colour with distance (full haze at 4 km, at most 60%). Layer "ground" gets no haze.
     */
    fun computeColorTransform(tf: FloatArray, distanceM: Float, layer: String? = null) {
        val light = if (isDaytime()) 1f else 0.45f
        // Example: at 1 km the haze is 0.25, while 3 km would give 0.75, capped at 0.6.
        val haze = if (layer == "ground") 0f else (distanceM / 4000f).coerceIn(0f, 0.6f)
        for (i in 0..2) {
            // At daytime with haze 0.25, each multiplier is 0.75 and the red add is 0.25 × 1 × 0.6
            // = 0.15.
            tf[i] = light * (1 - haze)
            tf[4 + i] = haze * light * SKY[i]
        }
        // Alpha is never changed: its multiplier is 1 and its add is 0.
        tf[3] = 1f
        tf[7] = 0f
    }

    private companion object {
        val SKY = floatArrayOf(0.6f, 0.75f, 0.9f)
    }
}
