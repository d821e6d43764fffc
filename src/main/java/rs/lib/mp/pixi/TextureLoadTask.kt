package rs.lib.mp.pixi

import appcore.ContextHolder
import bitmap.NativeBitmap
import java.io.IOException
import rs.core.RsError
import rs.core.task.AsyncTask

/** A task that fills a Texture; subclasses load their own way, the path form loads asset `path`.png. */
open class TextureLoadTask() : AsyncTask() {
    /**
     * These stay null in the no-argument form, which subclasses use to load their own way.
     */
    private var renderer: Renderer? = null
    private var path: String? = null
    private var flags = 0
    var texture: Texture? = null

    constructor(renderer: Renderer, path: String, flags: Int) : this() {
        this.renderer = renderer
        this.path = path
        this.flags = flags
        name = "TextureLoadTask($path)"
    }

    fun requireTexture(): Texture = checkNotNull(texture) { "No texture in $name" }

    override fun doStart() {
        // With no path, the no-argument form, doStart does nothing here.
        val path = path ?: return
        try {
            val bitmap = NativeBitmap()
            bitmap.decode(ContextHolder.context.assets.open("$path.png").use { it.readBytes() })
            // checkNotNull cannot fail here, because path is set only together with renderer.
            texture = Texture(checkNotNull(renderer).textureManager, flags).also {
                it.setBitmap(bitmap)
                it.setDebugName(path)
            }
        } catch (e: IOException) {
            // A missing asset fails the task with fileNotFound rather than throwing.
            errorFinish(RsError("fileNotFound", "Can't load $path", e.message))
        } catch (e: RsError) {
            errorFinish(e)
        }
    }

    /** Builds the task that (re)loads a texture. */
    abstract class Factory {
        /** Channels wanted in the texture: 1 for a grey mask. */
        protected var channels = 4
            private set

        abstract fun createTask(): TextureLoadTask

        fun build(): TextureLoadTask = createTask()

        fun setChannels(n: Int) {
            channels = n
        }
    }
}
