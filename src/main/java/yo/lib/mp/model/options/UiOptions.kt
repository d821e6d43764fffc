package yo.lib.mp.model.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.Options
import yo.core.options.OptionsPart

/** HUD and inspector visibility and the copyright bar. */
object UiOptions : OptionsPart {
    var toShowCopyrightBar = true
        private set

    object Hud {
        internal var visible = true

        fun isVisible() = visible

        object inspector {
            internal var visible = true
            internal var pageChanged = false

            fun isVisible() = visible

            fun setVisible(value: Boolean) {
                // An unchanged value returns early, so calling setVisible(true) while the
                // inspector is already visible triggers no save.
                if (visible == value) return
                visible = value
                Options.save()
            }

            fun isPageChanged() = pageChanged

            fun setPageChanged(value: Boolean) {
                if (pageChanged == value) return
                pageChanged = value
                Options.save()
            }
        }
    }

    override fun readJson(o: JsonObject?) {
        toShowCopyrightBar = JsonUtils.getBoolean(o, "copyrightBar", true)
        Hud.visible = JsonUtils.getBoolean(o, "hud", true)
        Hud.inspector.visible = JsonUtils.getBoolean(o, "inspector", true)
        Hud.inspector.pageChanged = JsonUtils.getBoolean(o, "inspectorPageChanged", false)
    }

    override fun writeJson(m: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(m, "copyrightBar", toShowCopyrightBar)
        JsonUtils.putBoolean(m, "hud", Hud.isVisible())
        JsonUtils.putBoolean(m, "inspector", Hud.inspector.isVisible())
        JsonUtils.putBoolean(m, "inspectorPageChanged", Hud.inspector.isPageChanged())
    }
}
