/*
 * PhotoLoadTask is an AsyncTask that loads the textures of one photo landscape view: the photo
 * with its mask, plus optional depth, parallax and water-mask grayscale textures. For http ids,
 * doStart first queues a worker-thread download of the needed files, then queues the texture load
 * tasks in successive order. doFinish either disposes every loaded texture on cancel or error, or
 * derives the scale, the photo mask, the water crop rect and the optional system mask. It then
 * posts a pixel release onto the texture manager's thread. The read-only properties expose these
 * results after finishing.
 */
package app.landscape.photo

import landscape.LandscapeView
import platform.Threads
import rs.core.MpLogger
import rs.core.task.AsyncTask
import rs.core.task.DeferredTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask

class PhotoLoadTask(private val landscapeView: LandscapeView) : AsyncTask() {
    private var photoTask: PhotoTextureLoadTask? = null
    private var photoTexture: Texture? = null
    private var photoMask: PhotoMask? = null
    private var depthTexture: Texture? = null
    private var parallaxTexture: Texture? = null
    private var waterTexture: Texture? = null
    private var useSystemMask = false
    private var parallaxTask: TextureLoadTask? = null
    private var scale = 1f

    val depthTextureValue: Texture?
        get() = depthTexture

    /**
     * Scans from each edge for the first nonzero mask pixel and normalizes its position by
     * dimension - 1. Example: a 5x5 mask with nonzero pixels only in rows 1..3 and columns 2..4
     * gives minY 0.25, maxY 0.75, minX 0.5 and maxX 1.0, so the rect is (0.5, 0.25, 0.5, 0.5). A
     * mask with no nonzero pixel keeps the defaults, which give the full (0, 0, 1, 1) rect.
     */
    fun computeCropRect(mask: PhotoMask): Rectangle {
        val pixels = checkNotNull(mask.pixels)
        var minX = 0f
        var minXFound = false
        var maxX = 1f
        var maxXFound = false
        var minY = 0f
        var minYFound = false
        var maxY = 1f
        var maxYFound = false
        // Find min y
        for (y in 0 until mask.height) {
            if (minYFound) break
            for (x in 0 until mask.width) {
                // Pixels are row-major, so index = y * width + x.
                val i = y * mask.width + x
                if (pixels[i].toInt() != 0) {
                    minY = y.toFloat() / (mask.height - 1)
                    minYFound = true
                    break
                }
            }
        }
        // Find max y
        for (y in mask.height - 1 downTo 0) {
            if (maxYFound) break
            for (x in 0 until mask.width) {
                val i = y * mask.width + x
                if (pixels[i].toInt() != 0) {
                    maxY = y.toFloat() / (mask.height - 1)
                    maxYFound = true
                    break
                }
            }
        }
        // Find min x
        for (x in 0 until mask.width) {
            if (minXFound) break
            for (y in 0 until mask.height) {
                val i = y * mask.width + x
                if (pixels[i].toInt() != 0) {
                    minX = x.toFloat() / (mask.width - 1)
                    minXFound = true
                    break
                }
            }
        }
        // Find max x
        for (x in mask.width - 1 downTo 0) {
            if (maxXFound) break
            for (y in 0 until mask.height) {
                val i = y * mask.width + x
                if (pixels[i].toInt() != 0) {
                    maxX = x.toFloat() / (mask.width - 1)
                    maxXFound = true
                    break
                }
            }
        }
        val rect = Rectangle(minX, minY, maxX - minX, maxY - minY)
        return rect
    }

    val photoMaskValue: PhotoMask?
        get() = photoMask

    val parallaxTextureValue: Texture?
        get() = parallaxTexture

    val scaleValue: Float
        get() = scale

    val photoTextureValue: Texture?
        get() = photoTexture

    val waterTextureValue: Texture?
        get() = waterTexture

    override fun doFinish(e: TaskEvent) {
        // Throws if finishing before doStart has created the photo task.
        val photoTask = checkNotNull(photoTask)
        super.doFinish(e)
        // On cancel or error, the loaded textures are disposed. A running photo task is cancelled
        // instead of having its masker disposed right away.
        if (isCancelled || error != null) {
            if (photoTexture != null) {
                photoTexture!!.dispose()
                photoTexture = null
            }
            if (depthTexture != null) {
                depthTexture!!.dispose()
                depthTexture = null
            }
            if (parallaxTexture != null) {
                parallaxTexture!!.dispose()
                parallaxTexture = null
            }
            if (waterTexture != null) {
                waterTexture!!.dispose()
                waterTexture = null
            }
            // A running photo task is cancelled. Otherwise its masker is disposed here and the
            // reference is dropped.
            if (photoTask.isRunning) {
                photoTask.cancel()
            } else {
                photoTask.photoMasker.dispose()
                this@PhotoLoadTask.photoTask = null
            }
            return
        }
        // Reached only when the whole task succeeded, yet the parallax task may still carry an
        // error. In that case its texture is disposed and parallaxTextureValue becomes null.
        if (parallaxTask?.error != null && parallaxTexture != null) {
            parallaxTexture!!.dispose()
            parallaxTexture = null
        }
        val photoTexture = checkNotNull(photoTexture)
        // Example: a texture resolution of 2 gives a scale of 0.5.
        scale = 1 / photoTexture.resolution
        photoMask = photoTask.photoMasker.getMask()
        if (waterTexture != null) {
            val waterMask = waterTexture!!.mask
            if (waterMask != null) {
                val water = checkNotNull(landscapeView.viewInfo.manifest.water)
                // A maskRect already present in the manifest is kept; the crop rect is computed
                // only when none exists.
                if (water.maskRect == null) {
                    val cropRect = computeCropRect(waterMask)
                    water.maskRect = cropRect
                }
            }
        }
        if (useSystemMask) {
            landscapeView.landscape.systemMask.setTexture(photoTexture.handle)
        }

        // Runs on the texture manager's thread after finishing, so the getters above keep the
        // texture objects while their pixel data is released.
        photoTexture.manager
            .thread
            .post { releaseTextures(photoTexture) }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        }
        val landscapeInfo = landscapeView.viewInfo.landscapeInfo
        // Without a content URI, a local path is required; the error message includes the info and
        // a limited log.
        if (!landscapeInfo.isContentUri && landscapeInfo.localPath == null) {
            throw RuntimeException(
                ("\n" +
                    "    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...\n" +
                    "    $landscapeInfo, log...\n" +
                    "    ${MpLogger.buildLimitedLog()}\n").trimIndent()
            )
        }
        val id = landscapeInfo.id!!
        val view = landscapeView.viewInfo
        val manifest = view.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterConfig = manifest.water
        // The downloads are queued first in successive order and are built on the worker thread.
        // The builder returns an empty task if this task has already finished.
        if (id.startsWith("http") || id.startsWith("https")) {
            val t = Threads.getWorkerThread()
            val builder = object : TaskBuilder {
                override fun build(): Task {
                    val result = AsyncTask()
                    if (this@PhotoLoadTask.isFinished) return result
                    result.add(landscapeView.createFileDownloadTask("mask.png"))
                    result.add(landscapeView.createFileDownloadTask("photo.jpg"))
                    if (depthInfo != null) {
                        result.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                    }
                    if (parallaxInfo != null) {
                        // Unlike the mask, photo and depth downloads, the parallax and water
                        // downloads are added with true as the second argument.
                        result.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                    }
                    if (waterConfig != null) {
                        result.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                    }
                    return result
                }
            }

            val filesDownloadTask = DeferredTask(t, builder)
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            this@PhotoLoadTask.add(filesDownloadTask, false, "successive")
        }
        val name = landscapeInfo.manifest.name
        // photo
        val texture = Texture(landscapeView.renderer.textureManager, 2)
        val b = PhotoTextureLoadTask.Builder(texture, view)
        // The mask callback routes into applyPhotoMask, which acts only when the system mask is
        // enabled.
        b.setOnMaskReady { mask -> applyPhotoMask(texture, mask) }
        b.setMaskEnabled(true)
        b.setAsync(true)
        texture.setLoadTaskBuilder(b)

        val photoTask = b.build() as PhotoTextureLoadTask

        // useSystemMask is read here, so setUseSystemMask must be called before the task starts.
        photoTask.setUseSystemMask(useSystemMask)
        val photoTaskName = "photo, landscape.name=$name"
        this@PhotoLoadTask.photoTask = photoTask
        texture.setDebugName(photoTaskName)
        add(photoTask, false, "successive")
        photoTexture = texture
        //grayscale depth texture
        if (depthInfo != null) {
            val viewId = view.id
            // The file name is prefixed by the view id when one exists, for example view id v1
            // gives v1_depth_map.jpg.
            val fileName = if (viewId != null) "${viewId}_depth_map.jpg" else "depth_map.jpg"
            val depthTexture = Texture(landscapeView.renderer.textureManager, 2)
            val depthTask = GrayscaleTextureLoadTask.GrayscaleTaskFactory(depthTexture, landscapeInfo, fileName)
            add(depthTask.build(), false, "successive")
            depthTexture.setLoadTaskBuilder(depthTask)
            val depthTaskName = "depth, landscape.name=$name"
            depthTexture.setDebugName(depthTaskName)
            this@PhotoLoadTask.depthTexture = depthTexture
        }
        // grayscale parallax texture
        if (parallaxInfo != null) {
            val viewId = view.id
            val fileName = if (viewId != null) "${viewId}_parallax_map.jpg" else "parallax_map.jpg"
            val parallaxTexture = Texture(landscapeView.renderer.textureManager, 2)
            val parallaxTask = GrayscaleTextureLoadTask.GrayscaleTaskFactory(parallaxTexture, landscapeInfo, fileName)
            // The built task is kept so that doFinish can inspect its error.
            this@PhotoLoadTask.parallaxTask = parallaxTask.build()
            add(this@PhotoLoadTask.parallaxTask!!, true, "successive")
            parallaxTexture.setLoadTaskBuilder(parallaxTask)
            val parallaxTaskName = "parallax, landscape.name=$name"
            parallaxTexture.setDebugName(parallaxTaskName)
            this@PhotoLoadTask.parallaxTexture = parallaxTexture
        }
        // grayscale water texture
        if (waterConfig != null) {
            val viewId = view.id
            val fileName = if (viewId != null) "${viewId}_water_mask.png" else "water_mask.png"
            val waterTexture = Texture(landscapeView.renderer.textureManager, 2)
            val waterTask = GrayscaleTextureLoadTask.GrayscaleTaskFactory(waterTexture, landscapeInfo, fileName)
            // The water mask is loaded with a single channel.
            waterTask.setChannels(1)
            add(waterTask.build(), true, "successive")
            waterTexture.setLoadTaskBuilder(waterTask)
            val waterTaskName = "water mask, landscape.name=$name"
            waterTexture.setDebugName(waterTaskName)
            this@PhotoLoadTask.waterTexture = waterTexture
        }
    }

    fun setUseSystemMask(value: Boolean) {
        useSystemMask = value
    }

    init {
        // The task cannot be constructed for a view that has no landscape.
        if (landscapeView.landscape == null) throw IllegalStateException("view.landscape is null unexpectedly")
        name = "PhotoLoadTask(), landscape.id=${landscapeView.viewInfo.landscapeInfo.id}"
    }

    private fun applyPhotoMask(target: Texture, photo: PhotoMask) {
        // The mask is applied only when the system mask is enabled and the Android API level is 27
        // or higher.
        if (useSystemMask && android.os.Build.VERSION.SDK_INT >= 27) {
            PhotoMaskHelper.applyMask(photo, target)
        }
    }

    private fun releaseTextures(target: Texture) {
        // If the photo texture is already disposed, none of the textures release their pixels,
        // including depth, parallax and water.
        if (target.isDisposed) {
            return
        }
        target.releasePixels()
        depthTexture?.releasePixels()
        parallaxTexture?.releasePixels()
        waterTexture?.releasePixels()
    }
}
