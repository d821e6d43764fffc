/*
 * beforeOpenView must set landscapeId before attach; the id is either a plain folder path or a
 * tree content URI, and both reading photo.jpg and writing mask.png branch on
 * UrlContent.isDirectory. Each upload is a SkyMaskInferenceServerTask held in task, and listeners
 * learn of each new one through onInferenceTaskStart. Only the finish of the current task writes a
 * mask. done and goBack report the wizard step through the callback, and finish runs onFinish at
 * most once.
 */
package yo.lib.mp.window.edit

import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import appcore.ContextHolder
import i18n.Localization
import photo.PhotoInfo
import rs.core.RsError
import rs.core.event.EventDispatcher
import rs.core.log
import rs.core.task.TaskEvent
import wizard.Wizard
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.storage.UrlContent
import java.io.File

/**
 * The sky-cutout step of landscape authoring: sends the landscape's photo.jpg to the inference
 * server and writes the mask it returns as the landscape's mask.png, then goes on to the next step.
 */
open class SkyCutoutViewModel : ViewModel() {
    var landscapeId = ""
    val waitMessage: String = Localization.translate("Finding the sky in the photo...")
    val disclaimer: String = Localization.translate("The photo is sent to our server to find the sky and is deleted afterwards.")
    protected var _callback: ((Wizard.Step, PhotoInfo?) -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    var isFinished = false
        private set
    val onInferenceTaskStart = EventDispatcher<SkyMaskInferenceServerTask>()
    /**
     * Carries task errors to the view, except the sky_not_found error, which is left out.
     */
    val lastTaskError = EventDispatcher<RsError?>()
    private var photo: PhotoInfo? = null
    private var task: SkyMaskInferenceServerTask? = null

    open fun beforeOpenView(landscapeId: String, photo: PhotoInfo, secondaryPhoto: PhotoInfo?, callback: (Wizard.Step, PhotoInfo?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        _callback = callback
    }

    /** Starts the inference unless it already runs for this page. */
    fun attach() {
        if (task == null) startTask()
    }

    fun detach() {
        // Cancelling and dropping the reference lets attach start anew, and makes onTaskFinish
        // ignore any late finish of the old task.
        task?.cancel()
        task = null
    }

    private fun startTask() {
        // A folder without photo.jpg throws FileNotFoundException here, before any task exists.
        val bytes = if (UrlContent.isDirectory(landscapeId)) UrlContent.openStreamForFileAtContentUrl(landscapeId, "photo.jpg").stream!!.use { it.readBytes() }
        else File(landscapeId, "photo.jpg").readBytes()
        val task = SkyMaskInferenceServerTask(bytes)
        this.task = task
        task.onErrorSignal.add { if (task.error?.message != "sky_not_found") lastTaskError.dispatch(task.error) }
        task.onFinishSignal.add { onTaskFinish(it) }
        onInferenceTaskStart.dispatch(task)
        task.start()
    }

    private fun onTaskFinish(e: TaskEvent) {
        val task = e.task as SkyMaskInferenceServerTask
        val mask = task.maskByteArray
        // The identity check drops finishes of tasks replaced by retry or dropped by detach;
        // failures and empty answers write nothing.
        if (task !== this.task || !task.isSuccess || mask == null) return
        log("SkyCutoutViewModel, mask received, ${mask.size} bytes")
        if (UrlContent.isDirectory(landscapeId)) {
            val tree = Uri.parse(landscapeId)
            val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            // An existing mask.png is overwritten in place; otherwise one is created in the tree's
            // root folder.
            val file = UrlContent.findFileInContentUrl(tree, "mask.png")?.uri
                ?: DocumentsContract.createDocument(ContextHolder.context.contentResolver, folder, "image/png", "mask.png")!!
            ContextHolder.context.contentResolver.openOutputStream(file)!!.use { it.write(mask) }
        } else {
            File(landscapeId, "mask.png").writeBytes(mask)
        }
    }

    fun done() {
        finish()
        _callback?.invoke(Wizard.Step.NEXT, photo)
    }

    /** Repeats the upload. */
    fun retry() {
        detach()
        startTask()
    }

    fun goBack() {
        detach()
        finish()
        _callback?.invoke(Wizard.Step.BACK, null)
    }

    open fun finish() {
        // Keeps onFinish from running twice, for example when goBack follows done.
        if (isFinished) return
        isFinished = true
        onFinish?.invoke()
    }

    override fun onCleared() = detach()
}
