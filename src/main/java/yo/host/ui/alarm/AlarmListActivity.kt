package yo.host.ui.alarm

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import i18n.Localization

/** Stand-in for the alarm list of the full app: no alarms are kept in this slice. */
class AlarmListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is built in code, with no layout resource.
        setContentView(TextView(this).apply { text = Localization.translate("No alarms") })
    }
}
