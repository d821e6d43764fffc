package me

/** Views shown over the landscape (the first-run wizard): back closes the top one. */
class OverlayController {
    private val closers = ArrayList<() -> Unit>()

    fun add(close: () -> Unit) {
        closers.add(close)
    }

    fun remove(close: () -> Unit) {
        // Matches by equality, so pass the same lambda instance that was added.
        closers.remove(close)
    }

    fun handleBack(): Boolean {
        // False when empty; the closer is taken off before it runs.
        val close = closers.removeLastOrNull() ?: return false
        close()
        return true
    }
}
