package bitmap

import android.graphics.BitmapFactory
import rs.core.RsError

/**
 * Pixels held in a byte array: format 1 is RGBA (4 bytes a pixel), format 5 one grey channel. A
 * bitmap with pixels is registered in BitmapManager until it is recycled.
 */
class NativeBitmap() {
    var width = 0
        private set
    var height = 0
        private set
    var format = 1
        private set
    var pixels: ByteArray? = null
        private set
    private var recycled = false

    /**
     * Only copies use this. The pixels are registered like any other set.
     */
    private constructor(w: Int, h: Int, format: Int, pixels: ByteArray) : this() {
        set(w, h, format, pixels)
    }

    /** Decodes png/jpeg bytes; a failed decode is RsError("error"), no memory RsError("outOfMemory"). */
    fun decode(bytes: ByteArray) {
        try {
            // decodeByteArray returns null for bytes it can't decode.
            val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw RsError("error", "Can't decode image")
            val argb = IntArray(b.width * b.height)
            b.getPixels(argb, 0, b.width, 0, 0, b.width, b.height)
            // Android gives ARGB ints, which are unpacked to R, G, B, A bytes. Example: 0x80FF0000
            // becomes FF 00 00 80.
            val p = ByteArray(argb.size * 4)
            for (i in argb.indices) {
                val c = argb[i]
                p[4 * i] = (c shr 16).toByte()
                p[4 * i + 1] = (c shr 8).toByte()
                p[4 * i + 2] = c.toByte()
                p[4 * i + 3] = (c ushr 24).toByte()
            }
            set(b.width, b.height, 1, p)
            // The Android bitmap is freed once its pixels are copied out.
            b.recycle()
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Not enough memory for the image", e.message)
        }
    }

    private fun set(w: Int, h: Int, format: Int, pixels: ByteArray) {
        width = w
        height = h
        this.format = format
        this.pixels = pixels
        // A set after recycle makes the bitmap live again and registers it again.
        recycled = false
        BitmapManager.add(this)
    }

    /**
     * Any format other than 5 counts as 4 bytes a pixel.
     */
    private fun bytesPerPixel() = if (format == 5) 1 else 4

    /** Resamples to w × h, nearest pixel (the only filter, whatever filter says). */
    fun resize(w: Int, h: Int, filter: Int) {
        val src = checkNotNull(pixels) { "Recycled" }
        val n = bytesPerPixel()
        val p = ByteArray(w * h * n)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // The source row is y*height/h and the column x*width/w, in integer division.
                // Example: 100 wide to 50 reads columns 0, 2, 4…. A w or h of 0 gives empty pixels
                // and never divides.
                System.arraycopy(src, ((y * height / h) * width + x * width / w) * n, p, (y * w + x) * n, n)
            }
        }
        set(w, h, format, p)
    }

    fun copy() = NativeBitmap(width, height, format, checkNotNull(pixels) { "Recycled" }.copyOf())

    /** Channel i (0 red … 3 alpha) as a one-channel bitmap. */
    fun extractChannel(i: Int): NativeBitmap {
        val src = checkNotNull(pixels) { "Recycled" }
        // A grey bitmap has one channel, so any i gives a copy.
        if (format == 5) return copy()
        // Byte i of each 4-byte pixel, so i must be 0..3.
        return NativeBitmap(width, height, 5, ByteArray(width * height) { src[4 * it + i] })
    }

    fun isRecycled() = recycled

    fun recycle() {
        // Repeat calls do nothing.
        if (recycled) return
        recycled = true
        pixels = null
        BitmapManager.remove(this)
    }

    override fun toString() = "NativeBitmap(${width}x$height, format=$format)"
}
