/*
 * Holds a sprite and a scale that starts at 0.001; image must be assigned before it is read.
 */
package app.landscape.ui

import rs.lib.mp.pixi.Sprite

class TextureHolder {
    var scale = 0.001f
    lateinit var image: Sprite
}
