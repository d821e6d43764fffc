package app.landscape.photo

/** A one-channel mask: width × height bytes, 0 = transparent (sky), 255 = opaque. */
class PhotoMask(val pixels: ByteArray?, val width: Int, val height: Int)
