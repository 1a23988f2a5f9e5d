package com.obnerel.lite.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obnerel.lite.app.MainActivity

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION; keeps MainActivity.isWifiCon current.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The context is the activity that registered this receiver.
        if (context is MainActivity) {
            context.isWifiCon = NetworkUtils.checkWifiNetwork(context)
        }
    }
}
