/*
 * Parses a saved state string and replays its location and landscape on the GL thread once the
 * window is ready. A string that is not JSON is ignored. A state that arrives before onReady waits
 * on a one-shot listener, which dispose removes.
 */
package nav

import json.JsonUtils
import me.AppWindowBase
import org.json.JSONException
import org.json.JSONObject

/** Brings back a saved window state, {"locationId":…, "landscapeId":…}, once the window is ready. */
class BackStackController(private val win: AppWindowBase) {
    private var state: JSONObject? = null
    /**
     * Kept in one field so dispose() removes the same listener that restore() added.
     */
    private val onReady: () -> Unit = { apply() }

    fun restore(state: String) {
        this.state = try {
            JSONObject(state)
        } catch (e: JSONException) {
            return
        }
        if (win.isReady()) apply() else win.onReady.addOnce(onReady)
    }

    private fun apply() {
        val s = state ?: return
        // Cleared before posting, so each parsed state is applied at most once.
        state = null
        win.getThreadController().post {
            if (win.isDisposed()) return@post
            JsonUtils.getString(s, "locationId")?.let { win.selectLocation(it, false) }
            JsonUtils.getString(s, "landscapeId")?.let { win.selectLandscape(it, false) }
        }
    }

    fun dispose() {
        win.onReady.remove(onReady)
        state = null
    }
}
