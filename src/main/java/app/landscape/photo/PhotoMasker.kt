package app.landscape.photo

import bitmap.NativeBitmap
import kotlin.math.roundToInt
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * Turns a view's mask.png (255 = land, 0 = sky) into a PhotoMask, decoded at the photo's sample
 * size, with the sky edge softened by a box blur of maskBlurRadius × maskBlurScale tenths of the
 * mask's height.
 * process() reads files: run it off the GL thread.
 */
class PhotoMasker(private val view: LandscapeViewInfo) {
    private var mask: PhotoMask? = null
    private var sampleSize = 1
    var isDisposed = false
        private set

    fun getMask(): PhotoMask? = mask

    fun getSampleSize(): Int = sampleSize

    fun process() {
        val id = view.id
        // A view with an id reads "<id>_mask.png".
        val fileName = if (id != null) "${id}_mask.png" else "mask.png"
        val helper = PhotoFileHelper(view.landscapeInfo)
        val bytes = helper.readFile(fileName) ?: throw IllegalStateException("mask missing, $fileName")
        sampleSize = PhotoSampleSize.calcSampleSize(bytes)
        val decoded = NativeBitmap()
        decoded.decode(bytes)
        if (sampleSize > 1) decoded.resize(decoded.width / sampleSize, decoded.height / sampleSize, 0)
        // A format 5 decode is used as is; otherwise channel 0 is extracted and the full decode is
        // freed.
        val grey = if (decoded.format == 5) decoded else decoded.extractChannel(0).also { decoded.recycle() }
        // Copied so the pixels stay usable after grey is recycled below.
        val pixels = checkNotNull(grey.pixels).copyOf()
        val w = grey.width
        val h = grey.height
        grey.recycle()
        val manifest = view.manifest
        // Example: radius 1 × scale 1 × height 500 / 10 gives 50 pixels.
        val radius = (manifest.maskBlurRadius * manifest.maskBlurScale * h / 10).roundToInt()
        if (radius > 0) {
            // Rows first, then columns; the two one-dimensional passes make a box blur.
            blur(pixels, w, h, radius, 1, w)
            blur(pixels, h, w, radius, w, 1)
        }
        mask = PhotoMask(pixels, w, h)
    }

    /** Box blur along lines: `count` values per line with the given step, lines `lineStep` apart. */
    private fun blur(p: ByteArray, count: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val line = IntArray(count)
        for (l in 0 until lines) {
            val base = l * lineStep
            for (i in 0 until count) line[i] = p[base + i * step].toInt() and 0xff
            var sum = 0
            // Edges repeat their end values, and the window starts centred on index 0.
            for (i in -r..r) sum += line[i.coerceIn(0, count - 1)]
            for (i in 0 until count) {
                p[base + i * step] = (sum / (2 * r + 1)).toByte()
                // Sliding window: adds the entering value and drops the leaving one, each index
                // clamped to the line.
                sum += line[(i + r + 1).coerceAtMost(count - 1)] - line[(i - r).coerceAtLeast(0)]
            }
        }
    }

    /** Drops the mask once it has been handed on. */
    fun reset() {
        mask = null
    }

    fun dispose() {
        reset()
        isDisposed = true
    }
}
