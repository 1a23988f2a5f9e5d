/*
 * Runs a foreground service that keeps an ongoing custom notification with five shortcut buttons
 * on screen, posted to a channel created with no sound. onCreate first creates the channel, then
 * registers an inner receiver for the broadcast_id action, then builds the notification and hands
 * it to startForeground. Each button fires a broadcast PendingIntent aimed at BroadcastSender,
 * whose "intentTo" extra names the shortcut, and the same PendingIntents are bound in both the
 * collapsed and the expanded layout. onDestroy unregisters the receiver registered in onCreate.
 */
package com.obnerel.lite.app.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.obnerel.lite.app.R
import com.obnerel.lite.app.api.receiver.BroadcastSender

class NotificationService : Service() {

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private  var myBroadcastReceiver: MyBroadcastReceiver? =null
    /**
     * Used both to create the channel and by the builder; on Android 8.0 and later the
     * notification must name an existing channel.
     */
    private val CHANNEL_ID = "channel_id_01"
    /**
     * Passed to startForeground, which requires a non-zero ID.
     */
    private val notificationId = 101


    inner class MyBroadcastReceiver : BroadcastReceiver() {
        /**
         * Only logs; a matching action is recognised but triggers no further work.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // Compared with the same string resource that onCreate adds to the IntentFilter.
            if (intent.action != null && intent.action.equals(getString(R.string.broadcast_id))) {
                println("Broadcast received by MyBroadcastReceiver. Now, you can perform actions.")
            }
            else{
                println("Intent is null.")
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before showNotification posts to it, so this call has to come
        // first.
        createNotificationChannel()
        myBroadcastReceiver = MyBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(getString(R.string.broadcast_id))
        registerReceiver(myBroadcastReceiver, intentFilter)
        showNotification()

    }



    private fun createNotificationChannel() {
        // Channels exist only from Android 8.0; on earlier releases NotificationCompat ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Notification Title"
            val descriptionText = "Notification Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Once a channel with this ID exists, repeating this call can only change its name and
            // description, so later edits to sound or importance do not reach a channel already
            // created.
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setSound(null,null)
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    private fun showNotification() {
        // The five intents differ only in their intentTo extra, and extras do not count toward
        // Intent equality.
        val intentDeposit = Intent(this, BroadcastSender::class.java)
        intentDeposit.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentDeposit.putExtra("intentTo", "deposit")

        val intentTransfer = Intent(this, BroadcastSender::class.java)
        intentTransfer.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentTransfer.putExtra("intentTo", "transfer")

        val intentWithdraw = Intent(this, BroadcastSender::class.java)
        intentWithdraw.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentWithdraw.putExtra("intentTo", "withdraw")

        val intentPromotion = Intent(this, BroadcastSender::class.java)
        intentPromotion.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentPromotion.putExtra("intentTo", "promotion")

        val intentMyAccount = Intent(this, BroadcastSender::class.java)
        intentMyAccount.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentMyAccount.putExtra("intentTo", "myAccount")

        // Because of that, a shared request code under FLAG_UPDATE_CURRENT would merge all five
        // into one PendingIntent carrying the last extra. The distinct codes 12001 down to 11997
        // keep each button separate.
        val pendingDeposit = PendingIntent.getBroadcast(
            this, 12001,
            intentDeposit, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val pendingTransfer = PendingIntent.getBroadcast(
            this, 12000,
            intentTransfer, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val pendingWithdraw = PendingIntent.getBroadcast(
            this, 11999,
            intentWithdraw, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val pendingPromo = PendingIntent.getBroadcast(
            this, 11998,
            intentPromotion, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val pendingMyAccount = PendingIntent.getBroadcast(
            this, 11997,
            intentMyAccount, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val collapsedView = RemoteViews(
            packageName,
            R.layout.custom_normal_notification
        )

        val expandedView = RemoteViews(
            packageName,
            R.layout.custom_expanded_notification
        )

        // setOngoing(true) keeps the user from swiping the notification away.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lite)
            .setOngoing(true)
            .setCustomContentView(collapsedView)
            .setCustomBigContentView(expandedView)


        // Both layouts use the same view IDs and the same PendingIntents, so a button acts the
        // same whether the notification is collapsed or expanded.
        collapsedView.setOnClickPendingIntent(
            R.id.deposit,
            pendingDeposit
        )

        collapsedView.setOnClickPendingIntent(
            R.id.transfer,
            pendingTransfer
        )

        collapsedView.setOnClickPendingIntent(
            R.id.withdraw,
            pendingWithdraw
        )

        collapsedView.setOnClickPendingIntent(
            R.id.promotion,
            pendingPromo
        )

        collapsedView.setOnClickPendingIntent(
            R.id.myAcc,
            pendingMyAccount
        )

        expandedView.setOnClickPendingIntent(
            R.id.deposit,
            pendingDeposit
        )

        expandedView.setOnClickPendingIntent(
            R.id.transfer,
            pendingTransfer
        )

        expandedView.setOnClickPendingIntent(
            R.id.withdraw,
            pendingWithdraw
        )

        expandedView.setOnClickPendingIntent(
            R.id.promotion,
            pendingPromo
        )

        expandedView.setOnClickPendingIntent(
            R.id.myAcc,
            pendingMyAccount
        )

        // Promotes the service to the foreground with this notification, which stays up for as
        // long as the service runs.
        startForeground(notificationId, builder.build())
    }


    /**
     * Start-only service: returning null means no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(myBroadcastReceiver)
    }
}
