package rs.lib.mp.spine

import appcore.ContextHolder
import host.spine.SkeletonData
import rs.core.RsError
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads skeletons out of landscape zips: `assets://path` (app assets) or a file path. Each `.skel` is read as Spine
 * JSON (the entry itself, else its `.json` sibling); binary skeletons are not supported.
 */
class SpineManager {
    fun open(path: String): InputStream =
        if (path.startsWith(ASSETS)) ContextHolder.context.assets.open(path.removePrefix(ASSETS)) else File(path).inputStream()

    fun load(zipPath: String, skel: String): SkeletonData {
        // Tries the named entry first, then the .json sibling: "man.skel" falls back to
        // "man.json".
        val bytes = listOf(skel, skel.substringBeforeLast('.') + ".json").firstNotNullOfOrNull { entry(zipPath, it) }
            ?: throw RsError("fileNotFound", "$skel not in $zipPath")
        // Read as UTF-8. Leading whitespace is trimmed so the JSON check below sees the first real
        // character.
        val text = String(bytes).trim()
        // Only text starting with "{" is taken as JSON; anything else counts as binary and fails.
        if (!text.startsWith("{")) throw RsError("error", "$skel: binary skeletons are not supported, export JSON")
        return SkeletonData.parse(text)
    }

    /** name in the zip, or in the folder of the same name without ".zip" (plain JSON skeletons in the app's assets). */
    fun entry(zipPath: String, name: String): ByteArray? = runCatching { open(zipPath.removeSuffix(".zip") + "/" + name).use { it.readBytes() } }.getOrNull() ?: runCatching { ZipInputStream(open(zipPath)) }.getOrNull()?.use { z ->
        generateSequence { z.nextEntry }.firstOrNull { it.name.substringAfterLast('/') == name }?.let { z.readBytes() }
    }

    companion object {
        const val ASSETS = "assets://"
    }
}
