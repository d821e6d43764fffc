/*
 * A Fragment base whose create-view and destroy callbacks are final and forward to overridable
 * hooks. doDestroy runs before the platform's onDestroy. The defaults give no view, do nothing on
 * destroy, and leave back presses unhandled.
 */
package screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        doCreateView(inflater, container, savedInstanceState)

    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    final override fun onDestroy() {
        doDestroy()
        super.onDestroy()
    }

    open fun doDestroy() {
    }

    /**
     * Returning false leaves the back press unhandled.
     */
    open fun doBackPressed(): Boolean = false
}
