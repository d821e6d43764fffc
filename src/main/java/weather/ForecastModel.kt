package weather

import moment.MomentModel
import moment.MomentModelDelta
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher

/** The forecast of a moment model; onChange fires when the weather changes. */
class ForecastModel(private val momentModel: MomentModel) {
    val onChange = EventDispatcher<Event>()

    init {
        // Every moment change is assumed to be a DeltaEvent carrying a MomentModelDelta. Only
        // weather or full changes are forwarded, as the same event.
        momentModel.onChange.add { e ->
            val delta = (e as DeltaEvent).delta as MomentModelDelta
            if (delta.all || delta.weather) onChange.dispatch(e)
        }
    }

    /** The lowest and highest temperature of the intervals that start in [from, to), null when none has one. */
    fun findTemperatureRange(from: Long, to: Long): ClosedFloatingPointRange<Float>? {
        // The start must fall in a half-open range and NaN temperatures are skipped. With starts
        // of 0, 3600000 and 7200000, from=0 and to=7200000 take the first two.
        val values = momentModel.weather.intervals.filter { it.start in from until to && !it.temperature.isNaN() }.map { it.temperature }
        return if (values.isEmpty()) null else values.min()..values.max()
    }

    /** The last forecast interval, null when there is no forecast. */
    fun findLastInterval(): ForecastInterval? = momentModel.weather.intervals.lastOrNull()
}
