package app.landscape.photo

import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * A photo landscape's view: the photo with its sky cut out by the mask (the GL sky shows through),
 * plus the depth, parallax and water maps kept for the renderer.
 */
class PhotoLandscapeView(landscape: Landscape, viewInfo: LandscapeViewInfo) : LandscapeView(landscape, viewInfo) {
    private var photoLayer: PhotoLayer? = null
    var depthTexture: Texture? = null
        private set
    var parallaxTexture: Texture? = null
        private set
    var waterTexture: Texture? = null
        private set

    init {
        name = "photoView"
    }

    fun getPhotoLayer(): PhotoLayer? = photoLayer

    fun createLoadTask(): PhotoLoadTask {
        val task = PhotoLoadTask(this)
        // A load that fails, or finishes after dispose, changes nothing.
        task.setOnFinishCallbackFun { if (task.isSuccess && !isDisposed) onLoaded(task) }
        return task
    }

    private fun onLoaded(task: PhotoLoadTask) {
        // A successful task must supply the photo texture; null throws.
        val layer = PhotoLayer(checkNotNull(task.photoTextureValue))
        layer.image.setScale(task.scaleValue)
        layer.setMask(task.photoMaskValue)
        photoLayer = layer
        // Index 0 puts the photo behind everything else in the container.
        getContainer().addChildAt(layer, 0)
        depthTexture = task.depthTextureValue
        parallaxTexture = task.parallaxTextureValue
        waterTexture = task.waterTextureValue
        // Tells landscape listeners that the photo and its maps are in place.
        landscape.onChange.dispatch(null)
    }

    override fun doDispose() {
        // Disposing the view releases the photo texture and all three maps.
        photoLayer?.image?.texture?.dispose()
        depthTexture?.dispose()
        parallaxTexture?.dispose()
        waterTexture?.dispose()
    }

    /** The photo sprite and the sky mask the renderer cuts it with. */
    class PhotoLayer(photo: Texture) : Container() {
        val image = Sprite(photo)
        var mask: PhotoMask? = null
            private set
        var maskSampleSize = 1
            private set

        init {
            name = "photo"
            addChild(image)
        }

        fun setMask(value: PhotoMask?) {
            mask = value
        }

        fun setMaskSampleSize(value: Int) {
            maskSampleSize = value
        }
    }
}
