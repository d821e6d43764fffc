package yo.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import main.MainFragment
import yo.app.R

class MainActivity : AppCompatActivity() {

    val wizardHost = R.id.wizard_host

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, MainFragment())
                .commitNow()
        }
    }

    fun isMuted(): Boolean = false
}
