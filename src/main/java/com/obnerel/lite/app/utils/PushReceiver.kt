/*
 * Turns an incoming push broadcast into a system notification that opens MainActivity. The text
 * and title come from the intent extras, falling back to a fixed message and to the app's label.
 * The Pushy SDK assigns the notification channel on Android 8 and later before the notification is
 * posted.
 */
package com.obnerel.lite.app.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.obnerel.lite.app.MainActivity
import me.pushy.sdk.Pushy

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The fallback text appears whenever the broadcast carries no message extra.
        var message = intent?.getStringExtra("message") ?: "Test notification"
        var notificationTitle = ""

        if(intent?.getStringExtra("title") != null) {
            notificationTitle = intent.getStringExtra("title")!!
        } else {
            notificationTitle = (context?.packageManager?.let { packageManager ->
                packageManager.getApplicationLabel(context.applicationInfo)
            }).toString()
        }

        // With a null context the builder is null and no notification is posted.
        val mBuilder =
            context?.let {
                // The vibration waits 0 ms, buzzes for 400 ms, pauses for 250 ms and buzzes for
                // 400 ms. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
                // PendingIntent.
                NotificationCompat.Builder(it)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(notificationTitle)
                    .setContentText(message)
                    // Set notification lights (ARGB, time ON, time OFF in ms)
                    .setLights(-0x10000, 1000, 1000)
                    // Set notification vibrate pattern
                    .setVibrate(longArrayOf(0, 400, 250, 400))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context, 0, Intent(context, MainActivity::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
            }
        // Android 8.0 handling
        Pushy.setNotificationChannel(mBuilder, context)
        // Get a NotificationManager with which to manage the displaying of notifications
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Build the notification and display it
        if (mBuilder != null) {
            // A random id from 0 to 99999 lets notifications stack rather than replace each other,
            // though two equal draws would overwrite one another.
            notificationManager.notify((Math.random() * 100000).toInt(), mBuilder.build());
        }
    }
}
