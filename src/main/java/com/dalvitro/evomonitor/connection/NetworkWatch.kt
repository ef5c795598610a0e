package com.dalvitro.evomonitor.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Immediate reconnect on network gain: a retry is kicked the instant connectivity
 * returns instead of waiting out the backoff delay.
 *
 * This is advisory by design. [ReconnectLoop] keeps backing off regardless, so a network that comes up
 * before the server is reachable cannot spin it into a tight retry loop.
 */
class NetworkWatch(context: Context, private val onRecovered: () -> Unit) {
    /**
     * This may be null, and every use below tolerates that.
     */
    private val manager = context.getSystemService(ConnectivityManager::class.java)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Registering reports an already-present default network at once. That kick is dropped
        // unless the loop is waiting after a failure.
        override fun onAvailable(network: Network) = onRecovered()

        // `onLost` is deliberately ignored: the link itself reports the failure, and the loop already
        // marks itself offline via [ConnectionSnapshot.failed].
    }

    fun start() {
        // If registration fails, only the early retry is lost; the backoff schedule still runs.
        runCatching { manager?.registerDefaultNetworkCallback(callback) }
    }

    fun isAvailable(): Boolean {
        val m = manager ?: return true // can't tell — assume reachable rather than block the retry
        // No active network reads as unavailable, so the failure is shown as OFFLINE.
        val caps = m.getNetworkCapabilities(m.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
