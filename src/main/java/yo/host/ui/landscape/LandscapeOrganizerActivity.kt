package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import yo.app.HostDelegate
import yo.lib.mp.model.YoModel

/** Stand-in for the landscape organizer: lists landscape ids; a tap returns the chosen one. */
open class LandscapeOrganizerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ids = listOf(YoModel.landscapeManager.getDefaultLandscapeId())
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ids)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(HostDelegate.EXTRA_LANDSCAPE_ID, ids[position]))
            finish()
        }
        setContentView(list)
    }
}
