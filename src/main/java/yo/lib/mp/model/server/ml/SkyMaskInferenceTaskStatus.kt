package yo.lib.mp.model.server.ml

import diagnostics.Analytics
import json.JsonUtils
import kotlinx.serialization.json.JsonObject

/** The ids of a sky-mask task on the inference server. */
class InferenceTaskParams(val taskId: String, val fileId: String)

/** What one server answer holds: the mask, or the task status to wait on. */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null
}

/** A status answer of the inference server; processingTime is the wait it asks for, in ms. */
class SkyMaskInferenceTaskStatus(
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val status: String?,
    val errorCode: String?
) {
    override fun toString() = "status=$status, errorCode=$errorCode, taskId=${taskParams.taskId}, processingTime=$processingTime"

    companion object {
        /** null when the ids are missing. */
        fun parseJson(json: JsonObject?): SkyMaskInferenceTaskStatus? {
            // Both ids are required, and a missing one makes the whole result null. Status and
            // error code may stay null.
            val taskId = JsonUtils.getString(json, "task_id") ?: return null
            val fileId = JsonUtils.getString(json, "file_id") ?: return null
            // The time comes as a string. A missing or non-integer value (such as "1.5") becomes
            // 0, which asks for no wait.
            val time = JsonUtils.getString(json, "processing_time")?.toLongOrNull() ?: 0L
            return SkyMaskInferenceTaskStatus(time, InferenceTaskParams(taskId, fileId), JsonUtils.getString(json, "status"), JsonUtils.getString(json, "error_code"))
        }
    }
}

object InferenceAnalytics {
    fun logInferenceExecutionTime(name: String, ms: Long) = Analytics.logEvent("server_sky_inference_time", mapOf("name" to name, "ms" to ms))

    fun logServerInferenceError(name: String) = Analytics.logEvent("server_sky_inference_error", mapOf("name" to name))

    fun logServerInferenceWaitTimeInMillis(ms: Long) = Analytics.logEvent("server_sky_inference_wait", mapOf("ms" to ms))
}
