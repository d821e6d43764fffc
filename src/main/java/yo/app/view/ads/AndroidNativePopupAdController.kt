/*
 * Opens no popup dialog: openDialog invokes the callback at once, if one is given, and dispose
 * does nothing.
 */
package yo.app.view.ads

import screen.BaseFragment
import yo.lib.mp.model.ad.NativePopupAdController

open class AndroidNativePopupAdController(fragment: BaseFragment): NativePopupAdController() {
    public override fun openDialog(cb: (() -> Unit)?) {
        cb?.invoke()
    }

    public override fun dispose() {
    }
}
