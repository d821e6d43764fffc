// HOST stand-in for the GL texture manager: there is no GL here. Uploading a texture only hands
// out a new int handle; thread is the GL thread, where texture work is posted.
package rs.lib.mp.pixi

import java.util.concurrent.atomic.AtomicInteger
import rs.core.thread.ThreadController

class TextureManager(val thread: ThreadController) {
    private val lastHandle = AtomicInteger()

    fun upload(texture: Texture): Int = lastHandle.incrementAndGet()
}
