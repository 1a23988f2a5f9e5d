package com.obnerel.lite.app.components

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.net.URL
import me.pushy.sdk.Pushy

// Registers the device with Pushy in the background and
// subscribes it to the topic of the member's currency
class RegisterForPushNotificationsAsync(activity: Activity, context: Context, memberCurrency: String) : AsyncTask<Void?, Void?, Any?>() {

    var context: Context
    var memberCurrency: String
    var activity: Activity

    /**
     * Runs off the main thread because Pushy.register blocks on network I/O. Returns the token
     * String on success or the caught Exception on failure, so callers must check the type.
     */
    override fun doInBackground(vararg params: Void?): Any? {
        return try {

            // Assign a unique token to this device
            val deviceToken = Pushy.register(activity)

            // Replace any previous topic subscriptions with the member's currency
            Pushy.unsubscribe("*", context)
            // The wildcard unsubscribe comes first, which leaves the member's currency as the only
            // topic.
            Pushy.subscribe(memberCurrency, context)
            Log.d("Pushy", "Pushy device token: $deviceToken")
            // Open a connection to the backend registration endpoint for this token
            URL("https://{YOUR_API_HOSTNAME}/register/device?token=$deviceToken").openConnection()

            // Provide token result
            deviceToken

        } catch (exc: Exception) {
            // Return exc to calling method
            exc
        }
    }

    init{
        this.activity = activity
        this.context = context
        this.memberCurrency = memberCurrency
    }
}
