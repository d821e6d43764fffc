package support

import appcore.ContextHolder
import java.io.InputStream

/** A resource the program reads, found by path. */
interface ResourceLocator {
    val path: String
    fun open(): InputStream
}

/** A file under the app's assets. */
class AssetLocator(override val path: String) : ResourceLocator {
    /**
     * Each call opens a new stream, which the caller must close.
     */
    override fun open(): InputStream = ContextHolder.context.assets.open(path)
}
