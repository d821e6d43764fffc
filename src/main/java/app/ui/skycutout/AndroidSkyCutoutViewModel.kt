/*
 * Adapts the shared sky cutout model to a fragment lifecycle. Wizard callbacks and finish requests
 * that arrive while paused are held, then replayed in resume. A started inference task is watched
 * so that its progress and errors reach the view. Lasting state flows out through viewState, while
 * one-off Loading and error events go through events. pause and resume must bracket the fragment's
 * visible time, and paused starts true, so anything arriving before the first resume is queued.
 */
package app.ui.skycutout

import android.net.Uri
import i18n.Localization
import rs.core.log
import rs.core.logTagged
import photo.PhotoInfo
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.StateDispatcher
import rs.core.task.TaskEvent
import wizard.Wizard
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.server.ml.SkyMaskInferenceTaskStatus
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.window.edit.SkyCutoutViewModel

/**
 * View model for the cutout page fragment.
 */
class AndroidSkyCutoutViewModel : SkyCutoutViewModel() {
    sealed class ViewEvent {
        class Loading : ViewEvent()
        data class ShowTaskError(val message: String?) : ViewEvent()
    }

    data class ViewState(
        val photoUri: Uri?,
        val waitMessage: String,
        val disclaimer: String,
        val progress: Int
    )

    val events: EventDispatcher<ViewEvent> = EventDispatcher()
    val viewState = StateDispatcher<ViewState>(ViewState(null,"", "", 0))
    private var paused = true
    /**
     * Holds at most one deferred wizard callback, and a newer one replaces an older one.
     */
    private var pendingAction: (() -> Unit)? = null
    private var finishPending = false
    /**
     * Kept as fields so the same listener instances can be removed from the task when it finishes.
     */
    private val onFinishListener: (Event?) -> Unit
    private val onProgressListener: (Event?) -> Unit

    init {
        onInferenceTaskStart.subscribe { task -> observeTask(task) }
        onFinishListener = { onTaskFinished(it) }
        onProgressListener = { onTaskProgress(it) }
    }

    private fun onTaskError(e: RsError?) {
        showError(e)
    }

    override fun beforeOpenView(
        landscapeId: String,
        photo: PhotoInfo,
        secondaryPhoto: PhotoInfo?,
        callback: (Wizard.Step, PhotoInfo?) -> Unit
    ) {
        super.beforeOpenView(landscapeId, photo, secondaryPhoto, callback)
        // Wraps the caller's callback so the wizard step advances only while resumed.
        _callback = { step: Wizard.Step, photoInfo: PhotoInfo? ->
            this.invokeWhenResumed(
                callback, step, photoInfo
            )
        }
    }

    override fun finish() {
        if (paused) {
            finishPending = true
            return
        }
        super.finish()
    }

    /**
     * Completes the step without waiting for the cutout.
     */
    fun onViewCreated() {
        logTagged("AuthorLandscape.Wizard", "AndroidSkyCutoutViewModel.onViewCreated()")
        done()
    }

    /**
     * Attaches the model and publishes the landscape photo.
     */
    fun loadLandscape() {
        log("AndroidSkyCutoutViewModel.onViewCreated()")
        attach()
        // Content ids go through publishViewState to locate photo.jpg inside the directory. Other
        // ids get it appended as a path, e.g. "abc" becomes "abc/photo.jpg".
        if (this.landscapeId.startsWith("content")) {
            this.publishViewState()
        } else {
            viewState.value =
                ViewState(Uri.parse(this.landscapeId + "/photo.jpg"), waitMessage, disclaimer, 0)
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        // The queued callback runs before any pending finish, and both are cleared afterwards.
        pendingAction?.invoke()
        pendingAction = null
        if (finishPending) {
            finish()
        }
        finishPending = false
    }

    private fun invokeWhenResumed(callback: (Wizard.Step, PhotoInfo?) -> Unit, step: Wizard.Step, photo: PhotoInfo?) {
        if (paused) {
            pendingAction = { invokeCallback(callback, step, photo) }
        } else {
            callback.invoke(step, photo)
        }
    }

    private fun invokeCallback(callback: (Wizard.Step, PhotoInfo?) -> Unit, step: Wizard.Step, photo: PhotoInfo?) {
        pendingAction = null
        callback.invoke(step, photo)
    }

    private fun showError(e: RsError?) {
        // For example, message "Upload failed" with details "timeout" gives two lines. Without
        // details only the message is shown, and a null error gives the translated Error text.
        val message =
            if (e != null) (e.message + (e.details?.let { "\n" + it } ?: "")) else Localization.translate("Error")
        events.post(ViewEvent.ShowTaskError(message))
    }

    private fun observeTask(task: SkyMaskInferenceServerTask) {
        // Loading lets the fragment dismiss any error dialog left over from an earlier task.
        events.post(ViewEvent.Loading())
        lastTaskError.add(::onTaskError)
        task.onProgressSignal.add(onProgressListener)
        task.onFinishSignal.subscribe(onFinishListener)
    }


    private fun publishViewState() {
        var photoUri: Uri? = null
        // If the id is not a directory, or it holds no photo.jpg, the state is published with a
        // null photo.
        if (UrlContent.isDirectory(this.landscapeId)) {
            val uri = Uri.parse(this.landscapeId)
            val content = UrlContent.findFileInContentUrl(uri, "photo.jpg")
            photoUri = content?.uri
        }
        viewState.value = ViewState(photoUri, waitMessage, disclaimer, 0)
    }

    private fun onTaskFinished(e: Event?) {
        val event = e as? TaskEvent ?: return
        val task = event.task as SkyMaskInferenceServerTask
        // Listeners are detached whatever the outcome of the task.
        lastTaskError.remove(::onTaskError)
        task.onProgressSignal.remove(onProgressListener)
        if (task.isSuccess) {
            done()
            return
        }

        val inferenceTaskStatus: SkyMaskInferenceTaskStatus? = task.inferenceTaskStatus
        // A failure whose status reports sky_not_found still completes the step. Other failures
        // leave the step open here.
        val isAcceptable = (inferenceTaskStatus != null
            && inferenceTaskStatus.errorCode == "sky_not_found")
        if (isAcceptable) {
            done()
        }
    }

    private fun onTaskProgress(e: Event?) {
        val event = e as? TaskEvent ?: return
        val current = event.current()
        val total = event.total()
        // Gives a percentage for the progress bar, e.g. 3 of 4 gives 75.0 and then 75.
        val progress: Float = current.toFloat() / total * 100
        viewState.value = viewState.value.copy(progress = progress.toInt())
    }
}
