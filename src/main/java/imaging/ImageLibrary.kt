package imaging

import android.graphics.BitmapFactory

/** Image facts without decoding the pixels; it is its own provider and decoder. */
object ImageLibrary {
    fun provider() = this

    fun decoder() = this

    /** info[0] = width, info[1] = height; false when the bytes are not a readable image. */
    fun getBasicInfo(bytes: ByteArray, info: IntArray): Boolean {
        val o = BitmapFactory.Options()
        // With bounds-only decoding, no bitmap is made; only outWidth and outHeight are filled.
        o.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        // Bytes that cannot be read leave the out sizes at -1 or 0, which this check rejects.
        if (o.outWidth <= 0 || o.outHeight <= 0) return false
        info[0] = o.outWidth
        info[1] = o.outHeight
        return true
    }
}
