package weather

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import moment.MomentModel
import moment.MomentModelDelta
import rs.core.event.EventDispatcher
import warnings.AlertReport
import yo.lib.mp.model.long

/** The weather of a moment model's place: current conditions and the forecast, loaded from the weather server. */
class WeatherModel(private val momentModel: MomentModel) {
    val current = CurrentWeather()
    val forecast = ForecastModel(momentModel)
    val currentLoader = WeatherLoader(momentModel, "current")
    val forecastLoader = WeatherLoader(momentModel, "forecast")
    /**
     * This list is replaced whole by each forecast load and read by ForecastModel.
     */
    internal var intervals: List<ForecastInterval> = emptyList()
    private val alertReportChange = EventDispatcher<AlertReport>()

    /** No alert service is reachable: no report. */
    fun getAlertReport(): AlertReport? = null

    fun onAlertReportChange() = alertReportChange

    /**
     * Any kind other than "current" is applied as a forecast.
     */
    internal fun apply(kind: String, json: JsonObject) {
        if (kind == "current") {
            current.temperature.celsius = JsonUtils.getFloat(json, "temperature")
            current.feelsLike.celsius = JsonUtils.getFloat(json, "feelsLike")
            // A missing sky is stored as "", which means unknown.
            current.sky = JsonUtils.getString(json, "sky") ?: ""
            current.isStorm = JsonUtils.getBoolean(json, "storm", false)
            val p = JsonUtils.getObject(json, "precipitation")
            current.precipitation.probability = JsonUtils.getFloat(p, "probability")
            current.precipitation.active = JsonUtils.getBoolean(p, "active", false)
            current.precipitation.type = JsonUtils.getString(p, "mode")
        } else {
            // A missing "intervals" array empties the forecast. Every element must be a JSON
            // object.
            intervals = JsonUtils.getArray(json, "intervals")?.map {
                val o = it as JsonObject
                ForecastInterval(o.long("start"), o.long("end"), JsonUtils.getFloat(o, "temperature"))
            } ?: emptyList()
        }
        // Each apply sends one weather delta, which ForecastModel forwards as its onChange.
        momentModel.notifyChange(MomentModelDelta(weather = true))
    }
}

class CurrentWeather {
    val temperature = Temperature()
    /** Felt temperature; not provided: use temperature. */
    val feelsLike = Temperature()
    val precipitation = Precipitation()
    /** Sky mode: "clear", "partlyCloudy", "overcast" ("" unknown). */
    var sky = ""
        internal set
    var isStorm = false
        internal set
}

class Temperature {
    /** °C, NaN when not provided. */
    internal var celsius = Float.NaN

    fun getValue() = celsius

    fun isProvided() = !celsius.isNaN()
}

class Precipitation {
    /** Chance 0..1, NaN when not provided. */
    var probability = Float.NaN
        internal set
    internal var active = false
    /** What falls: rain, snow or snowAndRain; null when not provided. */
    var type: String? = null
        internal set
    /**
     * Only the exact value "snow" counts; snowAndRain does not.
     */
    val isSnow get() = type == "snow"

    fun isProvided() = !probability.isNaN()

    /** Falling now. */
    fun isActive() = active
}

/** temperature: °C, NaN when not provided. */
class ForecastInterval(val start: Long, val end: Long, val temperature: Float = Float.NaN)
