package app.ui.skycutout

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import photo.PhotoInfo
import wizard.Wizard

/**
 * The sky-cutout step of the landscape-authoring wizard: shows the page over [containerId] for the
 * landscape folder; the page's NEXT or BACK closes it and goes on to [onStep]. The back key goes back.
 */
object SkyCutoutStep {
    fun open(activity: FragmentActivity, containerId: Int, landscapeId: String, photo: PhotoInfo, onStep: (Wizard.Step, PhotoInfo?) -> Unit) {
        val manager = activity.supportFragmentManager
        // false: fragments in child fragment managers are not watched.
        manager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                if (f !is SkyCutoutFragment) return
                // Unregistered at once, so only the first SkyCutoutFragment created here is wired
                // up.
                fm.unregisterFragmentLifecycleCallbacks(this)
                // Bound to the fragment's lifecycle, so the back callback goes away with the
                // fragment.
                activity.onBackPressedDispatcher.addCallback(f, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        f.doBackPressed()
                    }
                })
                // The fragment is removed unless its manager is destroyed; onStep runs either way.
                ViewModelProvider(f).get(AndroidSkyCutoutViewModel::class.java).beforeOpenView(landscapeId, photo, null) { step, result ->
                    if (!fm.isDestroyed) fm.beginTransaction().remove(f).commitAllowingStateLoss()
                    onStep(step, result)
                }
            }
        }, false)
        // Added after the callbacks are registered, so onFragmentCreated sees this fragment.
        manager.beginTransaction().add(containerId, SkyCutoutFragment()).commit()
    }
}
