package location

import rs.core.task.AsyncTask
import yo.lib.mp.model.server.YoServer

/** Fetches a location by id from the location server and stores it in LocationInfoCollection. */
class LocationInfoLoadTask(private val request: LocationInfoRequest) : AsyncTask() {
    /**
     * Written in the JSON callback and read through getInfo(); null until the info is stored.
     */
    @Volatile
    private var info: LocationInfo? = null

    fun getInfo() = info

    override fun doInit() {
        val url = YoServer.url("location/info", "id" to request.id, "source" to request.source)
        add(YoServer.createJsonTask(url) { info = LocationInfoCollection.store(LocationInfo(it)) })
    }
}
