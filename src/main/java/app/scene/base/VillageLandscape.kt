package app.scene.base

import landscape.Landscape
import landscape.LandscapeView
import platform.AppConfig
import rs.core.task.AsyncTask
import yo.lib.mp.gl.landscape.core.ActorView

/**
 * The native village landscape: one view whose actor layer holds the village life part. Its files (village.json,
 * skeleton zips) are under assetsDir.
 */
class VillageLandscape(private val assetsDir: String) : Landscape() {
    val lifePart = VillageLifePart(this)
    val regionDetector = RegionDetector(this)

    fun isTraceEnabled() = AppConfig.showActorPivots.value

    override fun doInit() {
        val view = LandscapeView(this, requireInfo().defaultView)
        view.actorView = ActorView(this).also { it.assetsDir = assetsDir }
        children.addChild(view)
        // The actors draw inside this view's container.
        view.getContainer().addChild(lifePart.stage)
        regionDetector.init()
    }

    override fun doLoad(parent: AsyncTask) {
        // use closes the asset stream even when reading throws.
        lifePart.load(context.spineManager.open("$assetsDir/village.json").use { String(it.readBytes()) })
        // Runs after load, so the points and levels read above are in place when the cast starts.
        lifePart.startCast()
    }

    override fun doDispose() {
        lifePart.dispose()
    }
}
