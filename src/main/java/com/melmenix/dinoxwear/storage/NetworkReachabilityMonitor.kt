/*
 * Tracks whether the default network offers internet capability, and calls back when connectivity
 * returns after being lost. start takes the first reading from the active network and then
 * registers a default-network callback. onAvailable and onCapabilitiesChanged fire
 * onReachabilityRestored only on a change from false to true, while onLost reads the active
 * network again. stop unregisters the callback so that start can run again.
 */
package com.melmenix.dinoxwear.storage

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkReachabilityMonitor(context: Context) {
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile
    private var isConnected: Boolean = true
    private var started = false

    fun isConnected(): Boolean = isConnected

    fun start(onReachabilityRestored: () -> Unit) {
        if (started) return
        started = true
        isConnected = currentlyConnected()
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val wasConnected = isConnected()
                isConnected = true
                if (!wasConnected) {
                    onReachabilityRestored()
                }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val wasConnected = isConnected()
                isConnected = connected
                if (!wasConnected && connected) {
                    onReachabilityRestored()
                }
            }

            override fun onLost(network: Network) {
                isConnected = currentlyConnected()
            }
        }
        // A failed registration is swallowed, which leaves the flag at its first reading with no
        // later updates.
        runCatching { connectivityManager.registerDefaultNetworkCallback(callback!!) }
    }

    fun stop() {
        val current = callback ?: return
        runCatching { connectivityManager.unregisterNetworkCallback(current) }
        callback = null
        started = false
    }

    private fun currentlyConnected(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
