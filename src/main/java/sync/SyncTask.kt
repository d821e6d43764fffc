package sync

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import appcore.ContextHolder
import java.io.File
import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import platform.Threads
import rs.core.task.ThreadTask
import time.TimeUtil
import yo.lib.mp.model.ModelFiles
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.long
import yo.lib.mp.model.putNumber

/**
 * Copies the user's own landscapes (folders in the app's files) into the storage folder chosen in
 * the save-landscape wizard (a tree content URI), one sub-folder each, at most once a day.
 */
class SyncTask : ThreadTask(Threads.getWorkerThread()) {
    override fun doRun() {
        // A target must be set, or checkNotNull throws IllegalStateException.
        val target = Uri.parse(checkNotNull(scheduler.targetUri))
        val resolver = ContextHolder.context.contentResolver
        val root = DocumentsContract.buildDocumentUriUsingTree(target, DocumentsContract.getTreeDocumentId(target))
        val own = ContextHolder.context.filesDir.path
        for (info in LandscapeInfoCollection.getAll()) {
            val folder = File(info.localPath ?: continue)
            // Only folders under the app's files dir count as the user's own landscapes.
            if (!folder.isDirectory || !folder.path.startsWith(own)) continue
            // A folder that can't be created skips that landscape and moves on to the rest.
            val dir = DocumentsContract.createDocument(resolver, root, Document.MIME_TYPE_DIR, folder.name) ?: continue
            // Only top-level files are copied. An unreadable folder gives null and copies nothing.
            folder.listFiles()?.filter { it.isFile }?.forEach { f ->
                val doc = DocumentsContract.createDocument(resolver, dir, "application/octet-stream", f.name) ?: return@forEach
                // Each file is read whole into memory before writing.
                resolver.openOutputStream(doc)?.use { it.write(f.readBytes()) }
            }
        }
        // The time is saved only after every landscape is done. An exception before this leaves
        // the sync due.
        scheduler.lastSyncTime = TimeUtil.now()
        scheduler.save()
    }

    /** When to sync: a target folder is set and the last sync is a day old. */
    class Scheduler {
        var targetUri: String? = null
        var lastSyncTime = 0L

        init {
            val o = ModelFiles.read("sync")
            targetUri = JsonUtils.getString(o, "targetUri")
            lastSyncTime = o.long("lastSyncTime")
        }

        /**
         * The sync is due only after strictly more than 86,400,000 ms.
         */
        fun isDue() = targetUri != null && TimeUtil.now() - lastSyncTime > 24 * 3600 * 1000L

        fun save() {
            val m = HashMap<String, JsonElement>()
            JsonUtils.putString(m, "targetUri", targetUri)
            m.putNumber("lastSyncTime", lastSyncTime)
            ModelFiles.write("sync", JsonObject(m))
        }
    }

    companion object {
        /**
         * The sync file is read on first use, not at class load.
         */
        val scheduler by lazy { Scheduler() }
    }
}
