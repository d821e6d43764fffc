/*
 * Hosts one MainFragment and adds it only on a fresh start, because the fragment manager restores
 * it after the activity is recreated. New intents and back presses are passed on to the fragment's
 * window.
 */
package yo.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.insets.WindowUtils
import main.MainFragment
import yo.app.R

class MainActivity : AppCompatActivity() {

    /**
     * The container where WizardController adds its folder-picking page.
     */
    val wizardHost = R.id.wizard_host

    private val fragment: MainFragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        WindowUtils.installInsetsListener(findViewById(R.id.fragment_container))
        if (savedInstanceState == null) {
            // commitNow makes the fragment findable at once; the fragment getter casts without a
            // null check and would throw before that.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, MainFragment())
                .commitNow()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later getIntent calls return the newest intent.
        setIntent(intent)
        fragment.window.onNewIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The activity finishes only when the window reports that back was not handled.
        fragment.window.onBackPressed { handled -> if (!handled) finish() }
    }

    fun isMuted(): Boolean = false
}
