package rs.lib.mp.pixi

import app.landscape.photo.PhotoMask
import bitmap.NativeBitmap

/**
 * A texture, or a frame (in pixels) of a base texture. Its pixels stay in a NativeBitmap until
 * released; the manager uploads them and hands out the handle.
 */
class Texture private constructor(val manager: TextureManager, private val base: Texture?, private val frame: Rectangle?) {
    constructor(manager: TextureManager, flags: Int) : this(manager, null, null)

    /**
     * A frame shares its base's manager and handle and holds no pixels of its own.
     */
    constructor(base: Texture, frame: Rectangle) : this(base.manager, base, frame)

    var resolution = 1f
    var isDisposed = false
        private set
    private var ownHandle = 0
    private var bitmap: NativeBitmap? = null
    private var pixelW = 0
    private var pixelH = 0
    private var sampleSize = 1
    private var debugName: String? = null
    private var loadTaskBuilder: TextureLoadTask.Factory? = null

    val handle: Int
        get() = base?.handle ?: ownHandle

    /** Size in stage units: the frame, or the pixels times the decode sample size, over the resolution. */
    val width: Float
        get() = if (base != null) frame!!.width / base.resolution else pixelW * sampleSize / resolution

    /**
     * Same rule as width: 300 pixels at sample size 2 and resolution 2 give 300 units. A frame
     * divides by its base's resolution instead.
     */
    val height: Float
        get() = if (base != null) frame!!.height / base.resolution else pixelH * sampleSize / resolution

    /** The one-channel pixels as a mask, while they are held. */
    val mask: PhotoMask?
        get() = bitmap?.takeIf { it.format == 5 }?.let { PhotoMask(it.pixels, it.width, it.height) }

    /**
     * In pixels, not stage units: the frame's size, or the decoded bitmap's size without the
     * sample size.
     */
    fun getPixelWidth(): Float = frame?.width ?: pixelW.toFloat()

    fun getPixelHeight(): Float = frame?.height ?: pixelH.toFloat()

    /**
     * A frame is as valid as its base. An own texture needs a handle and must not be disposed.
     */
    fun isValid(): Boolean = if (base != null) base.isValid() else !isDisposed && ownHandle != 0

    /** Takes ownership of b and uploads it. */
    fun setBitmap(b: NativeBitmap) {
        // Setting the same bitmap again must not recycle it, or the pixels just stored would be
        // freed.
        if (bitmap !== b) bitmap?.recycle()
        bitmap = b
        allocate(b.width, b.height)
    }

    /** Gives the texture a size and a handle without pixels (render targets). */
    internal fun allocate(w: Int, h: Int) {
        pixelW = w
        pixelH = h
        // Uploads once only; later calls change the size but keep the handle.
        if (ownHandle == 0) ownHandle = manager.upload(this)
    }

    fun setSampleSize(value: Int) {
        sampleSize = value
    }

    fun releasePixels() {
        // Size and handle stay; mask becomes null from here on.
        bitmap?.recycle()
        bitmap = null
    }

    fun setDebugName(value: String) {
        debugName = value
    }

    /** Kept so the texture can be reloaded. */
    fun setLoadTaskBuilder(builder: TextureLoadTask.Factory) {
        loadTaskBuilder = builder
    }

    fun dispose() {
        // A second dispose does nothing.
        if (isDisposed) return
        isDisposed = true
        releasePixels()
        // With the handle at 0, isValid is false and handle reads 0, for this texture and its
        // frames.
        ownHandle = 0
    }

    override fun toString() = "Texture(${debugName ?: ""} ${width}x$height, handle=$handle)"
}
