/*
 * Loads one photo file of a landscape into a texture. The photo is decoded on a coroutine at a
 * reduced size, and the result keeps either a full copy or only channel 0. doInit or doRetry calls
 * startTask, which starts a child ManualTask, counts a pending task and runs loadImage on the
 * coroutine. loadImage reads bytes through PhotoFileHelper, decodes them in a retry loop and posts
 * either an error step or a finish step to threadController. On success doFinish moves
 * resultBitmap into bitmapTexture. decodedBitmap, resultBitmap and sampleSize are shared between
 * the coroutine and the posted steps.
 */
package app.landscape.photo

import platform.AppConfig
import bitmap.NativeBitmap
import i18n.Localization
import errors.ErrorReporter
import rs.core.RsError
import rs.core.task.ManualTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

class GrayscaleTextureLoadTask(
    private val bitmapTexture: Texture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String
) : TextureLoadTask() {

    /**
     * Builds a task for the same texture, landscape and file, and passes on whatever hint
     * setSampleSizeHint stored before createTask runs.
     */
    class GrayscaleTaskFactory(
        private val texture: Texture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : TextureLoadTask.Factory() {
        override fun createTask(): TextureLoadTask {
            val task = GrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            task.setSampleSizeHint(sampleSizeHint)
            return task
        }

        private var sampleSizeHint = 0

        fun setSampleSizeHint(hint: Int) {
            sampleSizeHint = hint
        }
    }

    /**
     * Child task that startTask adds and starts, and that finishTaskOnGlThread marks done on
     * success.
     */
    private val manualTask = ManualTask()

    /**
     * Assigns texture before any load so the base task holds the target. The same name becomes the
     * texture's debug name, and enabling user retry lets doRetry rerun startTask.
     */
    init {
        texture = bitmapTexture
        name = "LandscapeGrayscaleTextureLoadTask, url=${landscapeInfo.id}/$fileName"
        manualTask.name = "manual for $name"
        bitmapTexture.setDebugName(name)
        setUserCanRetryAfterError(true)
    }

    private var decodedBitmap: NativeBitmap? = null
    private var resultBitmap: NativeBitmap? = null
    private var fileHelper: PhotoFileHelper? = null

    /**
     * Runs on the first start and on every retry. Each run increments AppConfig.pendingTaskCount,
     * and the GL-thread steps decrement it only when the task is neither cancelled nor already in
     * error.
     */
    private fun startTask() {
        add(manualTask)
        manualTask.start()
        AppConfig.pendingTaskCount++

        startNewCoroutineTask { runCoroutineStep(this) }
    }

    private fun runCoroutineStep(task: GrayscaleTextureLoadTask) {
        task.loadImage()
    }

    private var sampleSize = 0
    private var sampleSizeHint = 0

    private fun loadImage() {
        val landscapeId = checkNotNull(landscapeInfo.id)

        // Open file stream
        try {
            fileHelper = PhotoFileHelper(landscapeInfo)
        } catch (e: RsError) {
            failWithError(e.message)
            return
        }

        // Only directory-backed landscapes are really checked here; content, asset and zip sources
        // always report true.
        if (!fileHelper!!.fileExists(fileName)) {
            failWithError("File not found, name=$fileName")
            return
        }

        // readFile returns null when the file can't be found while opening, so that case fails the
        // task with a message here.
        val photoByteArray = fileHelper!!.readFile(fileName) ?: run {
            failWithError("Error reading photo, name=$fileName")
            return
        }

        // Retry decoding with a doubled sample size until it succeeds or exceeds 16
        sampleSize = PhotoSampleSize.calcSampleSize(photoByteArray)
        // Example: a starting size of 2 tries 2, 4, 8 and 16 while decoding runs out of memory;
        // after the failure at 16 the size becomes 32 and the check below fails the task.
        while (sampleSize <= 16) {
            try {
                decodedBitmap = decodeBitmap(photoByteArray)

                if (decodedBitmap == null) {
                    ErrorReporter.putString("landscapeId", landscapeId)
                    ErrorReporter.putString("fileName", fileName)
                    ErrorReporter.report(IllegalStateException("Can't load landscape image"))
                    failWithError("Can't load landscape")
                    return
                }

                if (decodedBitmap!!.isRecycled()) {
                    ErrorReporter.putString("landscapeId", landscapeId)
                    ErrorReporter.putBoolean("cancelled", isCancelled)
                    ErrorReporter.putBoolean("disposed", isDisposed)
                    ErrorReporter.report(IllegalStateException("Bitmap recycled"))
                    return
                }

                // Either branch gives resultBitmap its own bitmap, so the finally block can
                // recycle decodedBitmap without touching the result.
                resultBitmap = if (decodedBitmap!!.format == 5) {
                    decodedBitmap!!.copy()
                } else {
                    decodedBitmap!!.extractChannel(0)
                }

                break

            } catch (e: RsError) {
                // Out of memory lets the loop retry at double the sample size; any other error
                // fails the task and ends the loop.
                if (e.id != "outOfMemory") {
                    failWithError(e.message)
                    return
                }

            } finally {
                // Runs on every pass, including success, the break and the early returns, so the
                // full decoded bitmap never outlives the loop.
                disposeDecodedBitmap()
            }
            sampleSize *= 2
        }

        // Reached only when every retry up to 16 ended in out of memory.
        if (sampleSize > 16) {
            failWithError("Sample size greater than 16")
            return
        }

        finishOnGlThread()
    }

    /**
     * Called from the coroutine; the error is applied on the controller's thread, and the message
     * may be null.
     */
    private fun failWithError(message: String?) {
        val task = this
        threadController.post {
            errorOnGlThread(task, message)
        }
    }

    private fun errorOnGlThread(task: GrayscaleTextureLoadTask, message: String?) {
        // A task that is already cancelled or failed only frees its bitmaps and leaves the pending
        // count and its error unchanged.
        if (task.isCancelled || task.error != null) {
            disposeResultBitmap()
            disposeDecodedBitmap()
            return
        }
        AppConfig.pendingTaskCount = AppConfig.pendingTaskCount + -1L
        errorFinish(RsError("error", Localization.translate("Landscape load error"), message))
    }

    /**
     * When the controller is disposed nothing can be posted, so the result is freed right here.
     */
    private fun finishOnGlThread() {
        if (threadController.isDisposed()) {
            disposeResultBitmap()
            return
        }
        val task = this
        threadController.post {
            finishTaskOnGlThread(task)
        }
    }

    /**
     * Completing the manual task is the success path; doFinish then takes the bitmap.
     */
    private fun finishTaskOnGlThread(task: GrayscaleTextureLoadTask) {
        if (task.isCancelled || task.error != null) {
            disposeResultBitmap()
            disposeDecodedBitmap()
            return
        }
        AppConfig.pendingTaskCount = AppConfig.pendingTaskCount + -1L
        task.manualTask.done()
    }

    /**
     * Decodes the whole image, then resizes by integer division. Example: 4000x3000 at sample size
     * 2 becomes 2000x1500. The helper's stream is closed in every case.
     */
    private fun decodeBitmap(bitmapData: ByteArray): NativeBitmap? {
        var decodedBitmap: NativeBitmap? = null
        try {
            decodedBitmap = NativeBitmap()

            decodedBitmap.decode(bitmapData)

            decodedBitmap.resize(decodedBitmap.width / sampleSize, decodedBitmap.height / sampleSize, 0)

        } catch (e: RsError) {
            // The constructor itself threw, so there is no bitmap to free.
            if (decodedBitmap == null) {
                throw e
            }
            if (e.id == "outOfMemory") {
                // On out of memory the bitmap is freed and the error goes back to the caller's
                // loop, which retries at double the sample size.
                decodedBitmap.recycle()
                decodedBitmap = null
                ErrorReporter.putString("landscapeId", landscapeInfo.id)
                ErrorReporter.report(e)
                throw e

            } else {
                throw e
            }
        } finally {
            fileHelper?.closeStream()
        }
        return decodedBitmap
    }

    private fun disposeDecodedBitmap() {
        decodedBitmap?.recycle()
        decodedBitmap = null
    }

    private fun disposeResultBitmap() {
        resultBitmap?.recycle()
        resultBitmap = null
    }

    /**
     * On success the texture takes ownership of resultBitmap, and the field is cleared so the
     * dispose methods can't recycle it. The sample size goes to the texture along with the bitmap.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (resultBitmap == null || isCancelled || error != null) {
            return
        }
        val b = checkNotNull(resultBitmap)
        bitmapTexture.setBitmap(b)
        requireTexture().setSampleSize(sampleSize)
        resultBitmap = null
    }

    /**
     * With a disposed controller no result could be posted back, so the task cancels instead of
     * starting.
     */
    override fun doInit() {
        if (threadController.isDisposed()) {
            ErrorReporter.report(IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed"))
            cancel()
            return
        }
        startTask()
    }

    override fun doRetry(manual: Boolean) {
        startTask()
    }

    fun setSampleSizeHint(sampleSizeHint: Int) {
        this.sampleSizeHint = sampleSizeHint
    }
}
