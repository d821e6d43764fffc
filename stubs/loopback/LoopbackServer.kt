// Stand-in for the app's remote servers (location lookup, weather, landscape files and version),
// for tests and runs only: one small HTTP server on 127.0.0.1 with an ephemeral port. start()
// points yo.lib.mp.model.server.Domain at it; remote landscape ids are landscapeUrl(shortId).
package loopback

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import yo.lib.mp.model.server.Domain

class LoopbackServer(private val landscapeRoot: File? = null) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address: String
        get() = "127.0.0.1:${server.address.port}"
    /** Requests served, path and query, for tests that check what was asked. */
    val requests = ArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            synchronized(requests) { requests.add(uri.toString()) }
            val query = uri.rawQuery?.split('&')?.associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: emptyMap()
            val body = answer(uri.path, query)
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
    }

    fun start(): LoopbackServer {
        server.start()
        Domain.setRootDomain(address)
        return this
    }

    fun stop() = server.stop(0)

    fun landscapeUrl(shortId: String) = "http://$address/landscapes/$shortId"

    private fun answer(path: String, query: Map<String, String>): ByteArray? = when {
        path == "/location/info" -> LOCATIONS[query["id"]]
        path == "/location/geo" || path == "/location/ip" -> LOCATIONS[HOME_ID]
        path == "/weather/current" && query["id"] == SNOWY_ID -> SNOWY_WEATHER
        path == "/weather/current" -> CURRENT_WEATHER.takeIf { query["id"] in LOCATIONS }
        path == "/weather/forecast" -> forecast().takeIf { query["id"] in LOCATIONS }
        path.startsWith("/landscapes/") -> landscapeRoot?.let { File(it, path.removePrefix("/landscapes/")) }?.takeIf { it.isFile }?.readText(Charsets.ISO_8859_1)
        else -> null
    }?.toByteArray(Charsets.ISO_8859_1)

    /**
     * Three days of 6-hour intervals from the start of the current hour, each with its temperature:
     * the place's current temperature, 4 °C warmer at 15:00 and 4 °C colder at 03:00 (UTC).
     */
    private fun forecast(): String {
        val start = System.currentTimeMillis() / HOUR * HOUR
        return (0 until 12).joinToString(",", "{\"intervals\":[", "]}") {
            val middle = start + it * 6 * HOUR + 3 * HOUR
            val t = CURRENT_TEMPERATURE - 4 * Math.cos(2 * Math.PI * ((middle / HOUR + 9) % 24) / 24)
            "{\"start\":${start + it * 6 * HOUR},\"end\":${start + (it + 1) * 6 * HOUR},\"temperature\":${Math.round(t * 10) / 10.0}}"
        }
    }

    companion object {
        const val HOME_ID = "2643743"
        /** A place (weather only, no info) where it snows hard: -20 °C. */
        const val SNOWY_ID = "snowy"
        private const val SNOWY_WEATHER = "{\"temperature\":-20,\"precipitation\":{\"probability\":1,\"active\":true,\"mode\":\"snow\"}}"
        private const val HOUR = 3600000L
        private const val CURRENT_TEMPERATURE = 12.5
        private const val CURRENT_WEATHER = "{\"temperature\":$CURRENT_TEMPERATURE,\"precipitation\":{\"probability\":0.2,\"active\":false}}"
        private val LOCATIONS = mapOf(
            HOME_ID to "{\"id\":\"2643743\",\"name\":\"London\",\"timeZone\":0,\"regionId\":\"gb\",\"radar\":true}",
            "524901" to "{\"id\":\"524901\",\"name\":\"Moscow\",\"timeZone\":3,\"regionId\":\"ru\",\"cis\":true,\"gidromet\":true}",
            "5128581" to "{\"id\":\"5128581\",\"name\":\"New York\",\"timeZone\":-5,\"regionId\":\"us\"}"
        )
    }
}
