package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import location.LocationInfoCollection
import yo.app.HostDelegate
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Stand-in for the landscape organizer: lists the ids of the landscapes that the model knows (the
 * built-in ones, then those that landscape infos and locations name); a tap returns the chosen one.
 */
open class LandscapeOrganizerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val named = LandscapeInfoCollection.getAll().map { it.id } + LocationInfoCollection.getAll().mapNotNull { it.landscapeId }
        // Built-in ids come first and keep their order. The named ids are sorted with "#random"
        // left out, and distinct() drops any already listed.
        val ids = (NativeLandscapeIds.ALL + named.filter { it != LandscapeManager.RANDOM }.sorted()).distinct()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ids)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(HostDelegate.EXTRA_LANDSCAPE_ID, ids[position]))
            finish()
        }
        setContentView(list)
    }
}
