/*
 * Wraps a sprite in a square control whose side is the sprite's larger dimension. The sprite is
 * pivoted and placed at its centre, so rotation turns it about its middle.
 */
package app.pulse

import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.Control

class ImageContainer(private val image: Sprite) : Control() {
    init {
        val value: Float = max(image.width, image.height)
        this.setSize(value, value)
        image.pivotX = floor((image.width / 2.0f / image.scaleX).toDouble()).toFloat()
        image.pivotY = floor((image.height / 2.0f / image.scaleY).toDouble()).toFloat()
        image.x = floor((value / 2.0f).toDouble()).toFloat()
        image.y = floor((value / 2.0f).toDouble()).toFloat()
        this.addChild(image)
    }

    fun getImage(): Sprite {
        return this.image
    }

    fun setImageRotation(value: Float) {
        // Adds π, so a value of 0 shows the image turned half a turn.
        this.image.rotation = (value + Math.PI).toFloat()
    }
}
