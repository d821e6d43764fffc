/*
 * Loads the UI atlas and the icon atlas from the app's assets under Robolectric, and checks that
 * each frame name in UI and ICONS is found in its atlas. The renderer's stage is created first.
 * The two load tasks are started in turn, and both must report success before any lookup. The
 * renderer is disposed even when an assertion fails.
 */
package assets

import android.app.Application
import app.pulse.ResourceRenderer
import appcore.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Renderer
import support.AssetLocator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AtlasTest {
    @Test
    fun uiAndIconAtlasesLoadWithEveryFrameTheSkinsAndButtonsName() {
        // Set before the renderer and any loader are built.
        ContextHolder.context = RuntimeEnvironment.getApplication()
        val renderer = Renderer()
        try {
            // Called to create the stage before either load task starts.
            renderer.getStage()
            val ui = ResourceRenderer(renderer, AssetLocator("ui/atlas.png"), AssetLocator("ui/atlas.txt"))
            ui.start()
            val icons = UiAssets.getInstance().createLoadTask()
            icons.start()
            // isSuccess is read straight after start(), so both loads must have finished by the
            // time start() returns.
            assertTrue(ui.isSuccess && icons.isSuccess)
            // Gathers every missing name from both lists into one list, so a failure reports them
            // all at once.
            val missing = UI.filter { ui.getAtlas().findTexture(it) == null } +
                ICONS.filter { UiAssets.getInstance().getIcons().findTexture(it) == null }
            assertEquals(emptyList<String>(), missing)
        } finally {
            renderer.dispose()
        }
    }

    companion object {
        /**
         * Frame names that must exist in ui/atlas.
         */
        val UI = listOf(
            "round-rect", "round-rect-inverted", "rect", "round-tab", "round-tab-inverted", "live-button-up",
            "time-stripe-round", "cursor", "cursor-shadow", "cursor-dot", "cursor-glow", "live-rewind", "small-circle",
            "small-close-icon", "tooltip-pointer", "ic_circle_container_24dp", "ic_refresh_white_24dp", "android-crumb",
            "android-crumb-selected", "key", "left-expand-triangle"
        )
        /**
         * Frame names that must exist in UiAssets' icon atlas.
         */
        val ICONS = listOf(
            "info_outline", "landscape", "ic_map_white_24dp", "ic_radar_white_24dp", "undo", "report_weather", "smile",
            "reload", "tv-settings", "egg", "ic_more_vert_white_24dp"
        )
    }
}
