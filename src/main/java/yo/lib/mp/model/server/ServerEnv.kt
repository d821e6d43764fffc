package yo.lib.mp.model.server

import appcore.ContextHolder
import java.util.UUID

object ServerEnv {
    /**
     * Plain http only for a loopback domain.
     */
    fun getProtocol(): String = if (Domain.isLoopback()) "http://" else "https://"

    /** A UUID made once and kept in the app's preferences. */
    @Synchronized
    fun getClientId(): String {
        // Mode 0 is Android's private mode.
        val prefs = ContextHolder.context.getSharedPreferences("server_env", 0)
        return prefs.getString("client_id", null) ?: UUID.randomUUID().toString().also {
            // The lock keeps two first callers from each making their own id.
            prefs.edit().putString("client_id", it).apply()
        }
    }
}
