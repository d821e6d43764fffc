/*
 * Gets a sky mask for a photo from the ml server as an async task, either by uploading JPEG bytes
 * or by resuming from a known task id and file id. An upload reply that is an image is the
 * finished mask; a JSON reply is a task status, which starts a delay and then a download poll.
 * Each poll's bytes go through MaskDownloadProcessor into a DownloadMaskResult, and a status reply
 * loops back through handleTaskStatus into another delay until a mask arrives, the server reports
 * "failed", or too many status replies arrive. inferenceTaskStatus carries the task params that
 * every poll URL is built from. When the task finishes with both remote ids set, a separate "done"
 * POST tells the server the result was taken.
 */
package yo.lib.mp.model.server.ml

import yo.lib.mp.model.server.Domain
import json.JsonUtils
import i18n.Localization
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.v
import rs.core.event.Event
import rs.core.task.AsyncTask
import rs.core.task.DelayTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.server.DomainChecker
import yo.lib.mp.model.server.ServerEnv
import network.DownloadProcessor
import network.DownloadTask
import network.NetTaskFactory
import network.UploadTask
import diagnostics.Analytics
import time.TimeUtil

/**
 * The no-argument constructor leaves both photoBytes and taskParams null, so doInit throws unless
 * one of the secondary constructors was used.
 */
class SkyMaskInferenceServerTask() : AsyncTask() {
    private val domainChecker = DomainChecker()
    /**
     * Filled from the upload response headers; doFinish sends the "done" notice only when both ids
     * are non-null.
     */
    var remoteTaskId: String? = null
    var remoteFileId: String? = null
    private var photoBytes: ByteArray? = null
    private var taskParams: InferenceTaskParams? = null
    /**
     * submitDownloadMaskTask builds its URL from this status's taskParams, so it must be set
     * before any poll or checkNotNull throws.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set
    /**
     * Holds the mask image bytes once either the upload reply or a poll returns an image.
     */
    var maskByteArray: ByteArray? = null
        private set
    private var taskStartTime: Long = 0
    private var downloadTask: DownloadTask? = null
    /**
     * Counts status (not image) replies to polls; handleTaskStatus gives up once it exceeds 5, so
     * the sixth status reply ends the task with a mask download error.
     */
    private var maskDownloadWaitResponseCount: Int = 0
    private var waitTask: Task? = null
    /**
     * When set, composeUploadUrl appends "&queued=1"; the counter below forces that many poll
     * downloads to end with a test error.
     */
    private var testDelayOneTime = false // DEBUG ONLY
    private var testMaskDownloadErrorCounter = 0 // DEBUG ONLY

    /**
     * Upload path: only this constructor sets the task name.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        this.taskParams = null

        this.setName("SkyMaskInferenceServerTask")
    }

    /**
     * Runs inference for the task params (task id, file id)
     */
    constructor(taskParams: InferenceTaskParams) : this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    override fun doInit() {
        // Read in doFinish to log the total running time.
        this.taskStartTime = TimeUtil.now()

        if (this.photoBytes != null) {
            // Photo bytes are passed into the task -> upload them to the server and wait for processing on the server side
            this.submitUploadPhotoTask()
            return
        } else if (this.taskParams != null) {
            // Task id and file id is passed into the task -> check the inference task status right away
            this.inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, checkNotNull(this.taskParams), null, null)
            this.submitDownloadMaskTask()
        } else {
            // Neither photo bytes nor params: the task cannot start.
            throw(Error("Not implemented"))
        }
    }

    private fun submitUploadPhotoTask() {
        v("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        Analytics.logEvent("server_sky_inference_upload", null)
        // Falls back to the root domain when the checker has no working domain.
        val inferenceDomain = this.domainChecker.getWorkingDomain() ?: Domain.getRootDomain()
        val url = this.composeUploadUrl(inferenceDomain)
        p("Sky mask inference, url=${url}")

        val uploadTask = NetTaskFactory.createUploadTask(url)
        uploadTask.userCanRetryAfterError = true

        uploadTask.formFields["k_blur"] = "1"
        uploadTask.formFields["s_blur"] = "1"
        uploadTask.formFields["file"] = UploadTask.FilePart("photo.jpg", "image/jpeg", checkNotNull(this.photoBytes))

        // Rebuilds the URL before each retry, so after failures reported to domainChecker a retry
        // can go to a different domain.
        fun onBeforeRetry(e: TaskEvent) {
            val inferenceDomain = this.domainChecker.getWorkingDomain() ?: Domain.getRootDomain()
            val uploadTaskUrl = this.composeUploadUrl(inferenceDomain)
            uploadTask.setUrl(uploadTaskUrl)
        }

        // Each upload error is reported to domainChecker as a failed request, which shapes the
        // domain chosen on retry.
        fun onUploadError(e: Event?) {
            severe("UploadError, error...\n" + uploadTask.getError())
            this.domainChecker.onRequestResult(false, uploadTask.getError())
        }

        uploadTask.onBeforeRetrySignal.add(::onBeforeRetry)
        uploadTask.onErrorSignal.add(::onUploadError)

        uploadTask.setOnFinishCallbackFun {
            InferenceAnalytics.logInferenceExecutionTime("photo upload", TimeUtil.now() - uploadTask.startMs)

            // Handlers are detached first so a finished task holds no references back to this one.
            uploadTask.onErrorSignal.remove(::onUploadError)
            uploadTask.onBeforeRetrySignal.remove(::onBeforeRetry)

            // A cancelled upload still logs its timing but skips all result handling.
            if (uploadTask.isCancelled) return@setOnFinishCallbackFun
            this.remoteTaskId = uploadTask.getResponseHeaders()?.get(KEY_HEADER_TASK_ID)
            this.remoteFileId = uploadTask.getResponseHeaders()?.get(KEY_HEADER_FILE_ID)

            this.domainChecker.onRequestResult(uploadTask.isSuccess(), uploadTask.getError())
            val responseBytes = uploadTask.getResponseBytes()
            // No response body means the upload failed; the error is expected to be present and
            // becomes this task's error.
            if (responseBytes == null) {
                checkNotNull(uploadTask.getError())
                this.onUploadPhotoError(uploadTask)
                return@setOnFinishCallbackFun
            }

            val contentType = uploadTask.getContentType()
            val result: DownloadMaskResult
            // Image content means the server processed the photo at once and returned the mask in
            // the upload reply, so mask and inference timings are logged here too.
            if (contentType != null && contentType.contains("image")) {
                InferenceAnalytics.logInferenceExecutionTime("mask download", TimeUtil.now() - uploadTask.startMs)
                val processingTime = uploadTask.getResponseHeaders()?.get("X-Task-Processing-Time")
                if (processingTime != null) {
                    val processingTimeLong = processingTime.toLongOrNull()
                    if (processingTimeLong != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", processingTimeLong)
                    }
                }

                result = DownloadMaskResult()
                result.maskBytes = responseBytes
            } else if (contentType != null && contentType.contains("json")) {
                val json = JsonUtils.parse(responseBytes.decodeToString())
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                    this.errorFinish(RsError("error", Localization.translate("Error")))
                    return@setOnFinishCallbackFun
                }

                result = DownloadMaskResult()
                result.taskStatus = taskStatus
            } else {
                // Any other content type, including a missing one, throws inside the finish
                // callback.
                throw IllegalStateException("Unexpected response type=" + contentType)
            }
            this.handleUploadPhotoResult(result)
        }

        this.add(uploadTask)
    }

    private fun onUploadPhotoError(uploadTask: UploadTask) {
        val error = checkNotNull(uploadTask.getError())
        v("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n" + error)
        this.errorFinishThreadSafe(error)
    }

    private fun submitDownloadMaskTask() {
        v("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        val inferenceTaskStatus = this.inferenceTaskStatus
        val taskParams = checkNotNull(inferenceTaskStatus?.taskParams)

        // Polls always use the root domain, not the checker's working domain; e.g. taskId "t" and
        // fileId "f" give protocol + "ml." + root + "/q_sky_mask/t/f".
        val maskDownloadUrl = ServerEnv.getProtocol() + "ml." + Domain.getRootDomain() + "/q_sky_mask/" + taskParams.taskId + "/" + taskParams.fileId
        val downloadTask = NetTaskFactory.createDownloadTask(maskDownloadUrl)
        downloadTask.userCanRetryAfterError = true
        val downloadProcessor = MaskDownloadProcessor(downloadTask)
        downloadTask.setProcessor(downloadProcessor)

        fun onDownloadError(e: Event?) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        downloadTask.onErrorSignal.add(::onDownloadError)

        // Only a successful download is handled here; onDownloadError only logs analytics.
        downloadTask.setOnFinishCallbackFun {
            downloadTask.onErrorSignal.remove(::onDownloadError)

            // Success
            if (downloadTask.isSuccess()) {
                this.handleDownloadMaskResult(downloadProcessor.result)
            }
        }

        this.downloadTask = downloadTask
        this.add(downloadTask)
        // Debug path: finishes the just-added download with a test error while the counter is
        // non-zero.
        if (this.testMaskDownloadErrorCounter != 0) {
            severe("Test finish download task with error")
            this.testMaskDownloadErrorCounter--
            downloadTask.errorFinish(RsError("error", "Test error"))
        }
    }

    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        v("SkyMaskInferenceServerTask", "handleDownloadMaskResult: ${result}")
        // Null happens when the processor could not parse a JSON status and left its result unset.
        if (result == null) {
            this.errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        val taskStatus = result.taskStatus
        if (taskStatus != null) {
            // Incremented before handleTaskStatus so its limit check sees this reply included.
            this.maskDownloadWaitResponseCount++
            this.handleTaskStatus(taskStatus)
            return
        }

        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            // Mask received: stored without an explicit finish call here.
            this.maskByteArray = maskBytes
            Analytics.logEvent("server_sky_inference_success", null)
        } else {
            this.errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
        }
    }

    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        v("SkyMaskInferenceServerTask", "handleUploadPhotoResult: ${result}")
        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            this.maskByteArray = maskBytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        } else {
            // A cancel during upload stops before any wait is scheduled.
            if (this.isCancelled) return
            val taskStatus = result.taskStatus
            // A result with neither mask nor status is ignored silently.
            if (taskStatus == null) return
            this.inferenceTaskStatus = taskStatus
            // Server-side failure carries the server's error code into the RsError.
            if (taskStatus.status == "failed") {
                this.errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
                return
            }
            InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
            this.submitWaitTask(taskStatus.processingTime)
            return
        }
    }

    private fun submitWaitTask(millis: Long) {
        v("SkyMaskInferenceServerTask", "submitWaitTask: ${millis} (${millis / 1000} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", millis)
        // The delay is capped at one minute, e.g. a processingTime of 90000 ms waits 60000 ms,
        // though the logged wait keeps the uncapped value.
        val waitTask = DelayTask(millis.coerceAtMost(60 * 1000L))
        // once() fires the poll a single time per delay, keeping one poll per wait.
        waitTask.onFinishSignal.once {
            this.onWaitTaskFinish()
        }
        this.waitTask = waitTask
        this.add(waitTask)
    }

    private fun onWaitTaskFinish() {
        v("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        // Cancelling during a wait stops the polling loop here.
        if (this.isCancelled) return
        this.submitDownloadMaskTask()
    }

    private fun handleTaskStatus(inferenceTaskStatus: SkyMaskInferenceTaskStatus) {
        // This method uses errorFinish, not the thread-safe variant, so it must run on the task's
        // own thread.
        threadController.assertThread()

        val localRequestCount = this.maskDownloadWaitResponseCount
        v("SkyMaskInferenceServerTask", "handleTaskStatus: status=${inferenceTaskStatus}, requestCount=${localRequestCount}")

        if (inferenceTaskStatus.status == "failed") {
            this.errorFinish(RsError(ID_INFERENCE_ERROR, inferenceTaskStatus.errorCode, null))
            return
        }

        val maxRequestCount = 5
        // With the count incremented before this call, replies one to five schedule another wait
        // and the sixth ends the task.
        if (this.maskDownloadWaitResponseCount > maxRequestCount) {
            InferenceAnalytics.logServerInferenceError("coupons_" + maxRequestCount)
            this.errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        // Stores the newest status so the next poll uses its task params.
        this.inferenceTaskStatus = inferenceTaskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(inferenceTaskStatus.processingTime)

        // Wait and perform another try
        this.submitWaitTask(inferenceTaskStatus.processingTime)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Runs on every finish, whether success, error or cancel, so "total" logs all outcomes.
        InferenceAnalytics.logInferenceExecutionTime("total", TimeUtil.now() - this.taskStartTime)

        // The done POST is started on its own rather than added as a child, since this task is
        // already finishing.
        if (this.remoteTaskId != null && this.remoteFileId != null) {
            // Tell the server that the task result has been received
            this.createDoneTask().start()
        }
    }

    private fun createDoneTask(): Task {
        val remoteTaskId = this.remoteTaskId
        val remoteFileId = this.remoteFileId
        // Marks the remote task consumed, e.g. taskId "t" and fileId "f" give protocol + "ml." +
        // root + "/q_sky_mask/t/f/done?cid=" + client id.
        val url = ServerEnv.getProtocol() + "ml.${Domain.getRootDomain()}/q_sky_mask/$remoteTaskId/$remoteFileId/done?cid=${
            ServerEnv.getClientId()}"
        return NetTaskFactory.createPostTask(url, "")
    }

    private fun composeUploadUrl(domain: String): String {
        // The client id is sent as the cid query parameter on uploads.
        var url = ServerEnv.getProtocol() + "ml." + domain + "/q_sky_mask?cid=${ServerEnv.getClientId()}"
        if (this.testDelayOneTime) url += "&queued=1"
        return url
    }

    /**
     * Turns the downloaded bytes into a DownloadMaskResult by content type: image bytes become
     * maskBytes and JSON becomes a parsed status.
     */
    private class MaskDownloadProcessor constructor(val task: DownloadTask): DownloadProcessor() {
        var result: DownloadMaskResult? = null
        override fun process(data: ByteArray) {
            // Throws if the response lacks a content type or headers.
            val contentType = checkNotNull(task.getContentType())
            val responseHeaders = checkNotNull(task.getResponseHeaders())
            if (contentType.contains("image")) {
                val processingTime = responseHeaders["X-Task-Processing-Time"]
                if (processingTime != null) {
                    val processingTimeLong = processingTime.toLongOrNull()
                    if (processingTimeLong != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", processingTimeLong)
                    }
                }
                val result = DownloadMaskResult()
                result.maskBytes = data
                this.result = result
            } else if (contentType.contains("json")) {
                val json = JsonUtils.parse(data.decodeToString())
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    // Leaves result null, which handleDownloadMaskResult treats as a mask download
                    // error.
                    return
                }
                val result = DownloadMaskResult()
                result.taskStatus = taskStatus
                this.result = result
            } else {
                throw IllegalStateException("Unexpected data type: " + contentType)
            }
        }
    }

    companion object {
        /**
         * Response header names the upload reply uses to return the remote task and file ids.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
        /**
         * Ids given to RsError when this task finishes with an error.
         */
        const val ID_INFERENCE_ERROR = "inferenceError"
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
    }
}
