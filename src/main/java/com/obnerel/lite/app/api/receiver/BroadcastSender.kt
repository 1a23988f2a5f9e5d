/*
 * Turns an incoming broadcast's "intentTo" extra into opening the app on one section. If AppConfig
 * has no domain yet, a recognised target is stored through CommonWebView.setNavigatePath and the
 * package's launch activity is started, so the stored path is available once the app runs.
 * Otherwise it closes system dialogs and starts MainActivity on a fresh task, with a "load" extra
 * naming the section. A receiver's context is not an Activity, so every start here sets
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.obnerel.lite.app.api.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.utils.AppConfig

class BroadcastSender : BroadcastReceiver() {
    private companion object {
        /**
         * Both branches accept these five targets, but the when below maps "myAccount" to the load
         * value "myAcc".
         */
        private val NAVIGATE_TARGETS = setOf("withdraw", "myAccount", "deposit", "promotion", "transfer")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        var main : Intent? = null
        if(AppConfig.getAppDomain() == null){
            // No domain yet: remember the target path and relaunch the app
            val to = intent?.getStringExtra("intentTo").toString()
            if (to in NAVIGATE_TARGETS) {
                CommonWebView.setNavigatePath(to)
            }
            main = context?.packageManager?.getLaunchIntentForPackage("com.bk8.lite.app")
            // EXCLUDE_FROM_RECENTS keeps the relaunched task out of the recent-apps list.
            main!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

            context?.startActivity(main)
        } else {
            // Closes open system dialogs, such as the notification shade, before the activity
            // comes to the front.
            context?.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            when (intent?.getStringExtra("intentTo").toString()) {
                "withdraw" -> {
                    main = Intent(context, MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK finishes any activities already in the
                    // task, so MainActivity starts fresh as the root and reads the new "load"
                    // extra.
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    main.putExtra("load", "withdraw")

                    context?.startActivity(main)
                }
                "myAccount" -> {
                    main = Intent(context, MainActivity::class.java)
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // The load value is "myAcc", not the incoming "myAccount", so MainActivity
                    // must match this spelling.
                    main.putExtra("load", "myAcc")

                    context?.startActivity(main)
                }
                "deposit" -> {
                    main = Intent(context, MainActivity::class.java)
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    main.putExtra("load", "deposit")

                    context?.startActivity(main)
                }
                "promotion" -> {
                    main = Intent(context, MainActivity::class.java)
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    main.putExtra("load", "promotion")

                    context?.startActivity(main)
                }
                "transfer" -> {
                    main = Intent(context, MainActivity::class.java)
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    main.putExtra("load", "transfer")

                    context?.startActivity(main)
                }
                else -> {
                    // Unknown targets, including "null" from a missing extra, only print a line
                    // and start nothing.
                    println("Go into BroadcastSender else")
                }
            }
        }
    }
}
