package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import yo.app.R

/** The TV screen's root: holds TvFragment (the window) and opens the menu it asks for. */
class TvRootFragment : Fragment() {
    val tvFragment: TvFragment?
        get() = childFragmentManager.findFragmentById(R.id.tv_content) as? TvFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.tv_root_fragment, container, false)
        if (savedInstanceState == null) {
            // commit is asynchronous, so tvFragment can still be null right after this. Its
            // callers handle null.
            childFragmentManager.beginTransaction().add(R.id.tv_content, TvFragment()).commit()
        }
        return view
    }

    /** The TV menu: the landscape choice for the shown location. */
    fun showMenu() {
        val fragment = tvFragment ?: return
        // With no location info the menu does not open.
        val info = fragment.getWindow().getModel().getLocation().getInfo() ?: return
        // A location without its own landscape opens the organizer on the default landscape.
        fragment.openLandscapeOrganizer(info.landscapeId ?: yo.lib.mp.model.YoModel.landscapeManager.getDefaultLandscapeId())
    }

    fun onMainContentReady() {
        // Moves focus to the window, so TV remote keys reach it.
        view?.findViewById<View>(R.id.tv_content)?.requestFocus()
    }
}
