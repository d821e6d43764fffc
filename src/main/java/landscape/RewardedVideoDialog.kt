package landscape

/**
 * The offer to unlock something by watching a rewarded video. There is no ad SDK: opening finds no
 * fill, so the dialog is dismissed at once and never reports a result (nothing is granted). The look
 * setters have nothing to show.
 */
class RewardedVideoDialog(val title: String, val text: String, val kind: Int) {
    private var onDismiss: (() -> Unit)? = null

    fun setOnResult(callback: (Any?) -> Unit) {}

    fun setOnDismiss(callback: () -> Unit) {
        onDismiss = callback
    }

    fun setCancelable(value: Boolean) {}

    fun setOfferText(text: String) {}

    fun setBuyButtonVisible(value: Boolean) {}

    fun setLaterButtonVisible(value: Boolean) {}

    fun setCloseButtonVisible(value: Boolean) {}

    fun open() {
        onDismiss?.invoke()
    }
}
