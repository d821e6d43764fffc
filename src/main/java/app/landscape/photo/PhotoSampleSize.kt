/*
 * Picks power-of-two downsampling factors from a photo's width and height, which the image
 * decoder's getBasicInfo writes into info[0] and info[1]. Both methods return 1 when that header
 * can't be read.
 */
package app.landscape.photo

import imaging.ImageLibrary
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import math.Interpolation

object PhotoSampleSize {
    fun calcSampleSize(photoByteArray: ByteArray): Int {
        val info = intArrayOf(0, 0, 0)
        val imageDecoder = ImageLibrary.provider().decoder()
        if (!imageDecoder.getBasicInfo(photoByteArray, info)) {
            return 1
        }

        // The width is divided by 1920, the larger of the two constants. Example: a width of 4000
        // gives 2.08, which floors to 2 before the power-of-two step.
        val widthRatio: Float = info[0].toFloat() / max(1080, 1920)
        // Ratios under 1 floor to 0, which is taken as 1; the result is held at 16 or below.
        return min(max(1, Interpolation.toPowerOfTwo(floor(widthRatio.toDouble()).toInt(), false)), 16)
    }

    /**
     * Gives 1 when the image is smaller than the target in either dimension. Otherwise the width
     * ratio is rounded, so 3000/1000 gives 3 before the power-of-two step. Unlike calcSampleSize,
     * the result has no upper limit of 16.
     */
    fun calcSampleSizeFor(photoByteArray: ByteArray, width: Int, height: Int): Int {
        val info = intArrayOf(0, 0, 0)
        val imageDecoder = ImageLibrary.provider().decoder()
        if (!imageDecoder.getBasicInfo(photoByteArray, info)) {
            return 1
        }

        if ((info[1] < height) || (info[0] < width)) return 1

        val widthRatio: Float = info[0].toFloat() / width
        return Interpolation.toPowerOfTwo(widthRatio.roundToInt(), false)
    }
}
