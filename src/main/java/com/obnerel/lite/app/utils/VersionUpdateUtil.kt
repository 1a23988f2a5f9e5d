/*
 * Compares the installed version with versions from the server, using the versioncompare library,
 * and reacts differently for three screens. The settings screen downloads any newer build once
 * storage permission is granted. The splash screen holds back a build below the minimum and
 * otherwise moves on to MainActivity. The main screen offers an optional download on Wi-Fi when
 * the build is between the minimum and the latest. Downloads go through FileDownloader with
 * AppConfig.apkDownloadUrl, and the store dialog can record when the user chose to postpone.
 */
package com.obnerel.lite.app.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.app.ActivityCompat
import io.github.g00fy2.versioncompare.Version
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.SettingActivity
import com.obnerel.lite.app.SplashActivity
import com.obnerel.lite.app.models.SettingPref

object VersionUpdateUtil {
    fun checkVersionUpdate(
        activity: SettingActivity,
        context: Context,
        appVersion: String,
        latestVersion: String
    ) {
        if ("true" != "false") {
            // Only a strictly lower version counts, so comparing 1.2.0 with 1.2.0 shows the
            // up-to-date toast instead.
            val isUpdatable: Boolean = Version(appVersion).isLowerThan(latestVersion)
            if (isUpdatable) {
                if (!PermissionUtils.checkExternalStoragePermission(activity)) {
                    val permissionStorage = arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    // The result of this request comes back to the activity with request code 2;
                    // this call starts no download in that case.
                    ActivityCompat.requestPermissions(
                        activity,
                        permissionStorage,
                        2
                    )
                } else {
                    if ("".isNotEmpty()) {
                        alertBuilder(activity, true)
                    } else {
                        val apkDownloadUrl = AppConfig.apkDownloadUrl
                        apkDownloadUrl?.let {
                            FileDownloader.downloadApkFile(activity, context, it)
                        }
                    }
                }
            } else {
                Toast.makeText(
                    context,
                    activity.resources.getText(R.string.toast_latest_version),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun checkVersionUpdate(
        splashActivity: SplashActivity,
        applicationContext: Context?,
        appVersion: String,
        latestAppVersion: String?,
        minAppVersion: String?
    ) {
        if ("true" != "false") {
            // The splash check uses the minimum version, not the latest, so 1.1 with minimum 1.0
            // and latest 2.0 goes straight to MainActivity.
            val isUpdatable: Boolean = Version(appVersion).isLowerThan(minAppVersion)
            if (isUpdatable) {
                // If the context, the download URL or the minimum version is null here, neither a
                // download nor navigation happens.
                if (applicationContext != null) {
                    val apkDownloadUrl = AppConfig.apkDownloadUrl
                    apkDownloadUrl?.let {
                        if (minAppVersion != null) {
                            if ("".isNotEmpty()) {
                                alertBuilder(splashActivity, false)
                            } else {
                                FileDownloader.downloadApkFile(
                                    splashActivity,
                                    applicationContext,
                                    it,
                                    minAppVersion,
                                    true
                                )
                            }
                        }
                    }
                }
            } else {
                splashActivity.goToMainActivity()
            }
        } else {
            splashActivity.goToMainActivity()
        }
    }

    fun checkVersionUpdate(
        mainActivity: MainActivity,
        context: Context,
        appVersion: String,
        latestAppVersion: String?,
        minAppVersion: String?
    ) {
        // Both bounds must hold: with minimum 1.0 and latest 1.3, an installed 1.2 is offered the
        // optional download, while 0.9 or 1.3 leads to nothing here.
        if ("true" != "false" && Version(appVersion).isAtLeast(minAppVersion) && Version(
                appVersion
            ).isLowerThan(latestAppVersion)
        ) {
            val apkDownloadUrl = AppConfig.apkDownloadUrl
            if (apkDownloadUrl != null) {
                if (latestAppVersion != null) {
                    // The optional download starts only on Wi-Fi; on cellular or offline nothing
                    // happens and no message is shown.
                    if (NetworkUtils.checkWifiNetwork(context)) {
                        FileDownloader.downloadOptionalApkFile(
                            mainActivity, context, apkDownloadUrl, latestAppVersion
                        )
                    }
                }
            }
        }
    }

    private fun alertBuilder(activity: Activity, notUrgent: Boolean) {
        val builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.download_request_title))
        // The dialog is not cancelable, so the user must pick a button; when the update is urgent,
        // only the update button exists.
        builder.setCancelable(false)
        builder.setMessage(activity.resources.getText(R.string.download_request_message))
        builder.setPositiveButton(activity.resources.getText(R.string.update)) { _, _ ->
            try {
                // Opens the store listing through the market scheme first. If no app handles that
                // scheme, the ActivityNotFoundException falls back to the web listing.
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.packageName)
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
                    )
                )
            }
        }

        /**
         * [LATER] Save the time of this check
         */
        if (notUrgent) builder.setNegativeButton(activity.resources.getText(R.string.later)) { dialog, _ ->
            dialog.dismiss()
            // The timestamp is whole seconds since the epoch, stored as an Int.
            val timeStampOnFinish = (System.currentTimeMillis() / 1000).toInt()
            SettingPref.write("LAST_CHECKED_VERSION_TIMESTAMP", timeStampOnFinish)
        }
        builder.create().show()
    }
}
