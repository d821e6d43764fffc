/*
 * Each load or retry adds a ManualTask gate as a child, then decodes the photo (and the mask, if
 * needed) on a worker or inline. The result is posted to the task's thread controller.
 * finishDecode then gives the bitmap to the texture, registers it with PhotoMaskHelper, passes any
 * mask to onMaskReady, and completes the gate; on error it cancels the gate. A load that was
 * cancelled recycles the decoded bitmap and disposes the masker.
 */
package app.landscape.photo

import bitmap.NativeBitmap
import i18n.Localization
import platform.Threads
import rs.core.RsError
import rs.core.task.ManualTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * Loads a view's photo.jpg into its texture, off the GL thread, at a sample size that fits the
 * screen; an out-of-memory decode is retried at double the sample size (up to 16). With masking on,
 * it also runs the photo masker and hands the mask to onMaskReady on the task's thread.
 */
class PhotoTextureLoadTask private constructor(private val b: Builder) : TextureLoadTask() {
    /**
     * Each createTask builds a new task bound to the same texture and view.
     */
    class Builder(private val texture: Texture, val view: LandscapeViewInfo) : TextureLoadTask.Factory() {
        internal var onMaskReady: ((PhotoMask) -> Unit)? = null
        internal var maskEnabled = false
        /**
         * When false, the decode runs inside load on the calling thread.
         */
        internal var async = true

        fun setOnMaskReady(callback: (PhotoMask) -> Unit) {
            onMaskReady = callback
        }

        fun setMaskEnabled(value: Boolean) {
            maskEnabled = value
        }

        fun setAsync(value: Boolean) {
            async = value
        }

        override fun createTask(): TextureLoadTask = PhotoTextureLoadTask(this).also { it.texture = texture }
    }

    val photoMasker = PhotoMasker(b.view)
    private var useSystemMask = false
    /**
     * Added as a child in load. finishDecode ends it with done on success or cancel on error.
     */
    private var gate = ManualTask()
    private var bitmap: NativeBitmap? = null
    /**
     * Starts at calcSampleSize's value and doubles on each out-of-memory retry; the final value is
     * also given to the texture.
     */
    private var sampleSize = 1

    init {
        name = "PhotoTextureLoadTask, url=${b.view.landscapeInfo.id}"
        setUserCanRetryAfterError(true)
    }

    /** The system mask is made from the photo mask, so it needs the masker too. */
    fun setUseSystemMask(value: Boolean) {
        useSystemMask = value
    }

    override fun doStart() = load()

    override fun doRetry(manual: Boolean) = load()

    private fun load() {
        // A retry after the gate has finished gets a new gate to add and start.
        if (gate.isFinished) gate = ManualTask()
        add(gate)
        gate.start()
        if (b.async) Threads.getWorkerThread().post { decode() } else decode()
    }

    private fun decode() {
        // RsErrors keep their id, and other exceptions become id "error", so the failure reaches
        // finishDecode as a value.
        val error = try {
            val id = b.view.id
            val fileName = if (id != null) "${id}_photo.jpg" else "photo.jpg"
            val bytes = PhotoFileHelper(b.view.landscapeInfo).readFile(fileName) ?: throw RsError("fileNotFound", "File not found, name=$fileName")
            sampleSize = PhotoSampleSize.calcSampleSize(bytes)
            bitmap = decodeAtFittingSize(bytes)
            if (b.maskEnabled || useSystemMask) photoMasker.process()
            null
        } catch (e: RsError) {
            e
        } catch (e: Exception) {
            RsError("error", e.message)
        }
        threadController.post { finishDecode(error) }
    }

    private fun decodeAtFittingSize(bytes: ByteArray): NativeBitmap {
        while (true) {
            val bitmap = NativeBitmap()
            try {
                bitmap.decode(bytes)
                // This is integer division: a 4000×3000 photo at sample size 2 becomes 2000×1500.
                if (sampleSize > 1) bitmap.resize(bitmap.width / sampleSize, bitmap.height / sampleSize, 0)
                return bitmap
            } catch (e: RsError) {
                bitmap.recycle()
                // Starting at 4, decodes are tried at 4, 8 and 16; only then is the out-of-memory
                // error rethrown.
                if (e.id != "outOfMemory" || sampleSize >= 16) throw e
                sampleSize *= 2
            }
        }
    }

    private fun finishDecode(error: RsError?) {
        // The task ended while the decode ran, so the bitmap is released instead of being given to
        // a texture.
        if (isCancelled || isFinished) {
            bitmap?.recycle()
            bitmap = null
            return
        }
        if (error != null) {
            errorFinish(RsError(error.id, Localization.translate("Landscape load error"), error.message))
            gate.cancel()
            return
        }
        val texture = requireTexture()
        val bitmap = checkNotNull(bitmap)
        texture.setBitmap(bitmap)
        // Lets PhotoMaskHelper.applyMask reach this bitmap's pixels through the texture.
        PhotoMaskHelper.hold(texture, bitmap)
        texture.setSampleSize(sampleSize)
        // The texture now owns the bitmap, so this task drops its reference.
        this.bitmap = null
        // When neither masking flag is set, the masker never runs, getMask stays null and the
        // callback is skipped.
        photoMasker.getMask()?.let { b.onMaskReady?.invoke(it) }
        gate.done()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled load drops any mask that was built and marks the masker disposed.
        if (isCancelled) photoMasker.dispose()
    }
}
