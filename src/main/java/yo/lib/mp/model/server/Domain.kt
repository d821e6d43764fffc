package yo.lib.mp.model.server

/**
 * Root host (with an optional port) of the program's servers. It is a setting, system property
 * "app.domain", and defaults to this machine; runs and tests point it at their loopback servers.
 */
object Domain {
    /**
     * Read once when the object is first used. Later property changes need setRootDomain().
     */
    private var rootDomain: String = System.getProperty("app.domain") ?: "localhost"

    /** Mirror roots that DomainChecker moves to when the root keeps failing. */
    var mirrorDomains: List<String> = emptyList()

    fun getRootDomain(): String = rootDomain

    fun setRootDomain(domain: String) {
        rootDomain = domain
    }

    /**
     * The port is dropped before comparing, so "localhost:8080" counts as loopback.
     */
    fun isLoopback(): Boolean = rootDomain.substringBefore(':').let { it == "localhost" || it == "127.0.0.1" }
}
