/*
 * Holds two tables of start conditions: SpawnRule entries keyed by grandpa's script ids and
 * Condition entries keyed by grandma's. Both are plain data built on defaults, so each entry
 * states only what differs.
 */
package village

private val ALL_SEASONS = setOf("spring", "summer", "autumn", "naked", "winter")
/**
 * Every season but winter.
 */
private val WARM_SEASONS = ALL_SEASONS - "winter"

/** When one of grandpa's scripts may start: reading ranges (°C), seasons, sky modes (empty: any), days of year. */
class SpawnRule(
    private val seasons: Set<String> = ALL_SEASONS,
    private val temperature: Pair<Float, Float> = Pair(-50f, 50f),
    private val feelsLike: Pair<Float, Float> = temperature,
    private val skyModes: Set<String> = emptySet(),
    private val days: IntRange = 1..366,
    private val restricted: Boolean = true,
    private val overcast: Boolean = true,
    private val precipitation: Boolean = false,
) {
    /**
     * The accessors expose the fields under other names: temperature as primaryRange and feelsLike
     * as secondaryRange.
     */
    fun primaryRange() = temperature
    fun secondaryRange() = feelsLike
    fun seasons() = seasons
    fun skyModes() = skyModes
    fun dayRange() = days
    fun allowsRestricted() = restricted
    fun allowsOvercast() = overcast
    fun allowsPrecipitation() = precipitation
}

/** Grandpa's spawn rules by script id. */
object SpawnRules {
    fun createMap(): Map<String, SpawnRule> {
        // Defaults: all seasons, -50..50 °C for both readings, any sky, every day, restricted and
        // overcast allowed, precipitation not.
        val any = SpawnRule()
        // feelsLike defaults to temperature, so warm scripts need 5..50 °C on both readings
        // outside winter.
        val warm = SpawnRule(WARM_SEASONS, Pair(5f, 50f))
        val map = HashMap<String, SpawnRule>()
        // Each call builds a new map; the ids in one list share a single rule instance.
        listOf("scene", "home", "run", "hello", "spin", "pig", "sleep", "walk_animation", "frame", "two_step", "wink", "look",
            "step", "wave", "rest", "idle", "bow", "best", "tap", "cycle", "named", "go", "grandpa_bench", "grandpa_dog_play",
            "moveToTarget", "dog_eats_sausage")
            .forEach { map[it] = any }
        listOf("dance", "sit", "walk", "artist").forEach { map[it] = warm }
        // Winter only and the one grandpa rule here that allows precipitation.
        map["snow"] = SpawnRule(setOf("winter"), precipitation = true)
        map["winter_walk"] = SpawnRule(setOf("winter"))
        return map
    }
}

/** When one of grandma's scripts may start. */
object ScriptConditions {
    class Range(val low: Float, val high: Float)

    /**
     * feelsLike defaults to the same Range as temperature, so grandma_walk needs -15..35 on both.
     */
    class Condition(
        val temperature: Range = Range(-50f, 50f),
        val feelsLike: Range = temperature,
        val seasons: Set<String> = ALL_SEASONS,
        val skyTypes: Set<String> = emptySet(),
        val hours: IntRange = 7..20,
        val allowsRig: Boolean = true,
        val allowsPrecipitation: Boolean = false,
        val allowsStorm: Boolean = false,
    )

    /**
     * Hour ranges are inclusive; the default is 7..20, and 0..23 covers every hour.
     */
    val map = mapOf(
        "grandma_wander" to Condition(),
        "grandma_sit" to Condition(Range(5f, 50f), seasons = WARM_SEASONS, hours = 8..19),
        "grandma_walk" to Condition(Range(-15f, 35f)),
        "grandma_milking" to Condition(hours = 6..21, allowsPrecipitation = true),
        "grandma_user_walk" to Condition(hours = 0..23, allowsPrecipitation = true, allowsStorm = true),
    )
}
