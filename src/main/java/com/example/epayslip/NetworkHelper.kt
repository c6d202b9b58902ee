package com.example.epayslip

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/**
 * Reports whether a default network is up and tells a listener, on the main thread, when it comes
 * or goes.
 */
class NetworkHelper(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun isNetworkAvailable(): Boolean {
        return connectivityManager.activeNetwork != null
    }

    /**
     * Replaces any listener set before
     */
    fun setOnNetworkChangeListener(listener: (Boolean) -> Unit) {
        cleanup()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                listener(true)
            }

            override fun onLost(network: Network) {
                listener(false)
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        networkCallback = callback
    }

    fun cleanup() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
    }
}
