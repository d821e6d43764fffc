package landscape

import ads.RewardedVideoController

/**
 * The offer to unlock something by watching a rewarded video. open() shows the offer; watch() plays
 * the video through [controller], whose result goes to the result callback before the dialog
 * closes. The look setters have nothing to show (the dialog draws nothing).
 */
class RewardedVideoDialog(val title: String, val text: String, val kind: Int, val controller: RewardedVideoController, private val owner: LandscapeNest.DialogController) {
    private var onResult: ((Any?) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    init {
        controller.viewModel.onFinish.add {
            // The result goes out first; close() then disposes the controller and calls onDismiss.
            onResult?.invoke(it.result)
            close()
        }
    }

    fun setOnResult(callback: (Any?) -> Unit) {
        onResult = callback
    }

    fun setOnDismiss(callback: () -> Unit) {
        onDismiss = callback
    }

    fun setCancelable(value: Boolean) {}

    fun setOfferText(text: String) {}

    fun setBuyButtonVisible(value: Boolean) {}

    fun setLaterButtonVisible(value: Boolean) {}

    fun setCloseButtonVisible(value: Boolean) {}

    fun isOpen() = owner.openDialog === this

    fun open() {
        owner.openDialog = this
    }

    /** The user takes the offer. */
    fun watch() = controller.start()

    fun close() {
        // Only the open dialog closes, so a second close, or a finish after dismissal, does
        // nothing.
        if (!isOpen()) return
        owner.openDialog = null
        controller.dispose()
        onDismiss?.invoke()
    }
}
