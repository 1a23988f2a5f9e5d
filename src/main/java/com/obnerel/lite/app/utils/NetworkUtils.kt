/*
 * Reports whether the device's active network is Wi-Fi, or is either Wi-Fi or cellular. It uses
 * NetworkCapabilities from API 23 and the older NetworkInfo type below that. Both checks return
 * false when there is no active network.
 */
package com.obnerel.lite.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkUtils {
    fun checkWifiNetwork(context: Context) : Boolean {
        val connectivityManager = context.
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either lookup can be null when the device is offline, and each early return turns
            // that into false.
            val network =
                connectivityManager.activeNetwork ?: return false
            val activeNetwork =
                connectivityManager.getNetworkCapabilities(network) ?: return false
            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                else -> false
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
        }
    }

    fun checkWifiDataNetwork(context: Context) : Boolean {
        val connectivityManager = context.
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return when {
                // The safe calls turn missing capabilities into false; any other transport, such
                // as Ethernet, also gives false.
                activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> true
                activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> true
                else -> false
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            // TYPE_MOBILE is the pre-API-23 counterpart of the cellular transport check above.
            return networkInfo != null && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
        }
    }
}
