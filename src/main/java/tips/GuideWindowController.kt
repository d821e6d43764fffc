package tips

import app.window.AndroidWindow

/** Highlights the landscape button once per window, to show where landscapes are chosen. */
class GuideWindowController(private val window: AndroidWindow) {
    private var started = false

    fun start() {
        // Only the first call posts; later ones return.
        if (started) return
        started = true
        window.getThreadController().post {
            // The window can be disposed before the posted block runs.
            if (window.isDisposed()) return@post
            val button = window.uiStage.landscapeButton
            // Skipped when the button already has a guide controller.
            if (button.getGuideController() == null) {
                button.setGuideController(window.guideController)
                // The highlight is on the button's skin, which it has once it is on the stage.
                if (button.isOnStage()) button.activateGuide() else button.onAddedToStage.once { button.activateGuide() }
            }
        }
    }
}
