/*
 * Receives push messages through Firebase Cloud Messaging and shows each one that has both a
 * notification title and a body as a system notification that opens MainActivity. Messages missing
 * either field are ignored, and a refreshed token is only logged.
 */
package com.obnerel.lite.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R

class FirebaseService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("FirebaseService ", "Refreshed token :: $token");
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val notificationTitle : String? = message.notification?.title
        val notificationBody : String? = message.notification?.body

        if (notificationTitle != null && notificationBody != null) {
            showNotification(notificationTitle, notificationBody)
        }
    }

    private fun showNotification(title: String, message: String) {
        val channelId = "notification_channel"
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task rather than
        // stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later;
        // FLAG_ONE_SHOT lets the intent be sent only once.
        val pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlag)
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)

        val notificationManager = ContextCompat.getSystemService(applicationContext, NotificationManager::class.java)
        // Create the channel if Android O or high
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "web_app", NotificationManager.IMPORTANCE_HIGH)
            notificationManager!!.createNotificationChannel(channel)
        }
        // The notification id is fixed at 0, so each new message replaces the one still shown
        // instead of adding another.
        notificationManager!!.notify(0, notificationBuilder.build())
    }
}
