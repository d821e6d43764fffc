/*
 * Adds nothing to AndroidNativePopupAdController, so it inherits the immediate callback behaviour.
 */
package yo.app.view.ads

import screen.BaseFragment

class AndroidSimpleNativePopupAdController(fragment: BaseFragment) : AndroidNativePopupAdController(fragment)
