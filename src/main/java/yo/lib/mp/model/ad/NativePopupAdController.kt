package yo.lib.mp.model.ad

/** A native ad (the loaded native splash) shown as a popup dialog. */
abstract class NativePopupAdController {
    /** Shows the dialog; cb runs once it is closed. */
    abstract fun openDialog(cb: (() -> Unit)?)

    /**
     * Frees what the controller holds.
     */
    abstract fun dispose()
}
