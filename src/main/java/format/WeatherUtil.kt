package format

import weather.WeatherModel
import kotlin.math.roundToInt

object WeatherUtil {
    /** The rounded temperature ("--" if none), with the unit and a plus sign when asked. */
    fun formatTemperature(weather: WeatherModel, withUnit: Boolean, withSign: Boolean): String {
        val v = weather.current.temperature.getValue()
        if (v.isNaN()) return "--"
        val r = v.roundToInt()
        // The sign is added only for positive values; zero shows as 0°, and negatives keep their
        // own minus.
        return (if (withSign && r > 0) "+" else "") + r + "°" + (if (withUnit) "C" else "")
    }
}
