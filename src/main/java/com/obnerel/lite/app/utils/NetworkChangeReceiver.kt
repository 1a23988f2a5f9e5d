package com.obnerel.lite.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obnerel.lite.app.MainActivity

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION; keeps MainActivity.isWifiCon current.
 * The activity is held here: the context handed to onReceive need not be the activity itself.
 */
class NetworkChangeReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        activity.isWifiCon = NetworkUtils.checkWifiNetwork(context)
    }
}
