package ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import yo.lib.mp.model.ModelAccess

/** An activity whose content needs the model: doCreate runs once the model has loaded. */
abstract class BaseActivity(private val access: ModelAccess) : AppCompatActivity() {

    /**
     * Final, so subclasses do their setup in doCreate.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading may finish after the activity is destroyed; doCreate is skipped then.
        access.access { if (!isDestroyed) doCreate(savedInstanceState) }
    }

    abstract fun doCreate(savedInstanceState: Bundle?)

    fun navigateBack() = finish()
}
