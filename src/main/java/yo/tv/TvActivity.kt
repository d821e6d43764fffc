package yo.tv

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import yo.app.R

/** The TV launcher activity: hosts TvRootFragment; VIEW intents go to the TV window. */
class TvActivity : FragmentActivity() {
    /** Silent until resumed (TvFragment reads it when created). */
    var muted = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity)
        if (savedInstanceState == null) {
            // Added only on first creation, because after recreation the fragment manager restores
            // it. commitNow makes it findable at once by onNewIntent.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, TvRootFragment()).commitNow()
        }
    }

    override fun onResume() {
        super.onResume()
        muted = false
    }

    override fun onPause() {
        // Muted before super.onPause, so nothing plays during the pause.
        muted = true
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the latest intent after the activity is reused.
        setIntent(intent)
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as TvRootFragment).tvFragment?.handleIntent(intent)
    }
}
