package app.window

import android.net.Uri
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import dialogs.LoadErrorDialog
import loading.LandscapeLoadCallback
import rs.core.event.EventDispatcher
import rs.core.log

/** The window of the phone, tablet and TV screens. */
class MainWindow(fragment: Fragment, container: ViewGroup) : AndroidWindow(fragment.requireContext(), container, "app") {

    /** The photo the user picked for a landscape (handleNativeAction → MainFragment). */
    val onImagePicked = EventDispatcher<Uri>()

    init {
        this.fragment = fragment
    }

    /** Adds the landscapes to the preload on the GL thread; reports false when the preload has already ended. */
    override fun loadLandscapes(landscapeIds: Array<String>, callback: LandscapeLoadCallback) {
        // Read on the calling thread, so a missing preload task throws here and not later on the
        // GL thread.
        val task = checkNotNull(preloadTask)
        getThreadController().post {
            val running = task.isRunning
            // Landscapes are only added while the task runs. An ended task gets nothing, and the
            // callback then gets false.
            if (running) landscapeIds.forEach { task.loadLandscape(it, true) }
            callback.onLoaded(running)
        }
    }

    override fun updateLayout() {
        // Does nothing until a GL view exists.
        getThreadController().post { if (hasGlView()) uiStage.invalidate() }
    }

    override fun handleCommand(command: Int) {
        log("MainWindow.handleCommand($command)")
    }

    override fun onPreloadError() {
        // OK finishes the activity (see LoadErrorDialog).
        LoadErrorDialog.create(activity, "app").show()
    }
}
