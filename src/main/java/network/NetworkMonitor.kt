/*
 * Tracks whether a default network is up. The first read of isConnected registers a
 * default-network callback and sets the flag from the current active network. After that,
 * onAvailable and onLost update the flag and fire onChange only when its value changes.
 */
package network

import android.net.ConnectivityManager
import android.net.Network
import appcore.ContextHolder
import rs.core.event.Signal

/** Connectivity state; onChange is dispatched from the connectivity callback's thread. */
object NetworkMonitor {
    val onChange = Signal()

    @Volatile
    private var connected = false
    private var registered = false

    val isConnected: Boolean
        get() {
            // Registration is lazy, so nothing is tracked until something first reads this
            // property.
            register()
            return connected
        }

    @Synchronized
    private fun register() {
        if (registered) return
        registered = true
        val cm = ContextHolder.context.getSystemService(ConnectivityManager::class.java)
        connected = cm.activeNetwork != null
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(true)
            override fun onLost(network: Network) = update(false)
        })
    }

    private fun update(value: Boolean) {
        // A repeated onAvailable while already connected, or onLost while disconnected, dispatches
        // nothing.
        if (connected == value) return
        connected = value
        onChange.dispatch()
    }
}
