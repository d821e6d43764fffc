package weather

import kotlinx.serialization.json.JsonObject
import moment.MomentModel
import rs.core.task.Task
import time.TimeUtil
import yo.lib.mp.model.server.YoServer

/** Loads one kind of weather ("current" or "forecast") of the moment model's place from the weather server. */
class WeatherLoader(private val momentModel: MomentModel, private val kind: String) {
    /** When the last load succeeded (ms), 0 before the first one. */
    var lastLoadTime = 0L
        private set
    private var running: Task? = null

    /**
     * A load, cancelled when it takes longer than [timeoutMs]. Without [force] a load in progress is
     * returned instead of a new one. [background] is not read here.
     */
    fun createLoadTask(force: Boolean, timeoutMs: Long, background: Boolean): Task {
        // Without force, an unfinished load is shared. With force, a new task replaces it as
        // running.
        running?.let { if (!force && !it.isFinished) return it }
        // The id is captured now, so a result for a location that has since changed is dropped.
        val id = momentModel.location.info.id
        var json: JsonObject? = null
        val task = YoServer.createJsonTask(YoServer.url("weather/$kind", "id" to id)) { json = it }
        task.setOnFinishCallbackFun {
            val body = json
            // A failed load, an empty body or a changed location leave both the weather and
            // lastLoadTime unchanged.
            if (task.isSuccess && body != null && momentModel.location.info.id == id) {
                lastLoadTime = TimeUtil.now()
                momentModel.weather.apply(kind, body)
            }
        }
        // The timeout counts from when the task starts, not from when it is created.
        task.onStartSignal.add { task.threadController.setTimeout({ task.cancel() }, timeoutMs) }
        running = task
        return task
    }
}
