/*
 * Downloads app-update APKs, images and screenshots through DownloadManager or MediaStore, and
 * shows the dialogs around those downloads. The APK paths first delete older copies in the app's
 * own Downloads folder. They then enqueue a DownloadManager request to a fixed file there and
 * register a one-shot receiver keyed to the returned download id. On completion that receiver
 * either records SettingPref flags (background path) or opens an install prompt built from
 * uriFromFile and the activity's installAPK. Image saving either decodes a base64 data URL to PNG
 * or hands the URL to DownloadManager, and screenshots reuse the same PNG-save flow.
 */
package com.obnerel.lite.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.SettingActivity
import com.obnerel.lite.app.SplashActivity
import com.obnerel.lite.app.installAPK
import com.obnerel.lite.app.models.SettingPref

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.MalformedURLException
import java.net.URL

/**
 * Holds no fields; the only state shared between calls is on disk: the downloaded APK files and
 * the SettingPref keys OPTIONAL_APK_DOWNLOAD, DOWNLOADED_APK_VERSION and
 * LAST_CHECKED_VERSION_TIMESTAMP.
 */
object FileDownloader {
    /**
     * Overload picked when the caller is a MainActivity: it enqueues the APK into the public
     * Downloads folder and only tells the user that the download has started. There is no receiver
     * here, so nothing happens in this code when the download finishes.
     */
    fun downloadApkFile(activity: MainActivity, url: String) {
        val link = Uri.parse(url)
        val request = DownloadManager.Request(link)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
        // The file name comes from CustomURLUtil.getApkName applied to the same URL, so two calls
        // with the same URL target the same name in the public Downloads folder.
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            CustomURLUtil.getApkName(Uri.parse(url))
        )

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        // The dialog is shown right after enqueue returns, so it reports the start of the
        // download, not its end.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.download_title))
        builder.setMessage(activity.resources.getText(R.string.download_apk_start))
        builder.setNegativeButton(activity.resources.getText(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Two-stage optional update. A first call downloads silently in the background, and success
     * stores latestVer as DOWNLOADED_APK_VERSION. A later call with the same latestVer finds the
     * file ready and may offer to install it. Example: the stored version is "1.2" and latestVer
     * is "1.3", so the else branch downloads again. Once that download succeeds and "1.3" is
     * stored with OPTIONAL_APK_DOWNLOAD true, the next call goes to the install prompt instead.
     */
    fun downloadOptionalApkFile(
        activity: MainActivity,
        mContext: Context,
        url: String,
        latestVer: String
    ) {
        // Same path that backgroundDownloadAPK writes to, so the URI built here points at the file
        // the earlier background download produced.
        val apkFile = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "srw.apk")
        // A missing preference reads as null and fails the first test, so a fresh install always
        // takes the download branch.
        if (SettingPref.read("DOWNLOADED_APK_VERSION", null) != null && SettingPref.read("DOWNLOADED_APK_VERSION", null) == latestVer) {
            if (SettingPref.read("OPTIONAL_APK_DOWNLOAD", false) == true) {
                val apkUri = uriFromFile(mContext, apkFile)
                if (apkUri != null) {
                    // Random coin flip: prompt for the install only about half of the time
                    val randomNumber = (0..100).toList().shuffled().last()
                    // The range 0..100 has 101 values, 51 of them even, so the prompt shows with a
                    // chance of 51/101 on each call.
                    if (randomNumber % 2 == 0)
                        showOptionalInstallAPKDialog(activity, apkUri)
                }
            } else {
                // The version matches but the success flag is not true, so the file is downloaded
                // again.
                backgroundDownloadAPK(mContext, activity, url, apkFile, latestVer)
            }
        } else {
            backgroundDownloadAPK(mContext, activity, url, apkFile, latestVer)
        }
    }

    /**
     * Silent download for downloadOptionalApkFile. It sets no notification visibility, so
     * DownloadManager's default applies. The preference flags are written only after
     * DownloadManager reports STATUS_SUCCESSFUL for this exact download id.
     */
    private fun backgroundDownloadAPK(
        mContext: Context,
        activity: MainActivity,
        url: String,
        apkFile: File,
        latestVer: String
    ) {
        try {
            val folder = File(
                mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath.toString() + "/"
            )
            // Removes earlier APKs so only the new download remains. The test runs on the whole
            // path string, so any file whose full path contains both "srw" and ".apk" is deleted.
            val files = folder.listFiles()
            for (file in files) {
                if (file.toString().contains("srw") && file.toString().contains(".apk")) {
                    file.delete()
                }
            }
            val request =
                DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setDestinationUri(Uri.parse("file://" + apkFile.absolutePath))
            val manager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = manager.enqueue(request)
            // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so the
            // receiver is registered on mContext and must filter by id itself.
            mContext.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Broadcasts for other downloads are ignored and the receiver stays
                        // registered until its own download completes.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                        // The query is closed by use. An empty cursor, a null cursor or any status
                        // other than STATUS_SUCCESSFUL leaves done false, so a failed download
                        // leaves the preferences unchanged.
                        val done = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use {
                            it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                        } == true
                        if (done) {
                            SettingPref.write("OPTIONAL_APK_DOWNLOAD", true)
                            SettingPref.write("DOWNLOADED_APK_VERSION", latestVer)
                        }
                        // Unregisters after its own download completes whether or not it
                        // succeeded, so each call leaves no receiver behind once its download
                        // ends.
                        mContext.unregisterReceiver(this)
                    }
                },
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        } catch (e: MalformedURLException) {
            // Only malformed-URL and I/O errors are caught and logged; the method then returns
            // without enqueuing anything.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Overload used from SplashActivity: a non-cancelable update prompt. When isUrgent is true,
     * only the Update button exists, so the user cannot continue without downloading.
     */
    fun downloadApkFile(
        activity: SplashActivity,
        mContext: Context,
        url: String,
        latestVer: String,
        isUrgent: Boolean
    ) {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(activity.resources.getText(R.string.download_request_title))
        builder.setCancelable(false)
        if (!isUrgent) {
            // The message and the Later button are added only for non-urgent updates.
            builder.setMessage(activity.resources.getText(R.string.download_request_message))
            builder.setNegativeButton(
                activity.resources.getText(R.string.later)
            ) { dialog, _ ->
                dialog.dismiss()
                // Stores the current time in whole seconds, narrowed to Int, before moving on to
                // MainActivity. Example: 1700000000123 ms becomes 1700000000.
                SettingPref.write("LAST_CHECKED_VERSION_TIMESTAMP", (System.currentTimeMillis() / 1000).toInt())
                activity.goToMainActivity()
            }
        }
        // Deletes old APKs, downloads the new one to "srw.apk" with a completion notification,
        // then waits for the broadcast to offer installation.
        builder.setPositiveButton(activity.resources.getText(R.string.update)) { _, _ ->
            val apkFile = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "srw.apk")
            // Same cleanup rule as backgroundDownloadAPK: any file in this folder whose path
            // contains "srw" and ".apk" is deleted.
            val folder = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath.toString() + "/")
            val files = folder.listFiles()
            for (file in files) {
                if (file.toString().contains("srw") && file.toString().contains(".apk")) {
                    file.delete()
                }
            }
            val request =
                DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
            request.setDestinationUri(Uri.parse("file://" + apkFile.absolutePath))
            val manager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = manager.enqueue(request)

            mContext.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent) {
                        // Only the completion of this click's download id triggers the install
                        // prompt.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                        // context is declared nullable here, and the prompt is skipped when it is
                        // null. The receiver still unregisters itself in that case.
                        if (context != null) {
                            val apkUri = uriFromFile(context, apkFile)
                            if (apkUri != null) {
                                showInstallAPKDialog(activity, apkUri)
                            }
                        }
                        // Unregistering inside onReceive makes each Update click produce at most
                        // one install prompt.
                        mContext.unregisterReceiver(this)
                    }
                },
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
        builder.create().show()
    }

    /**
     * Overload used from SettingActivity. It has the same download-then-install flow as the
     * SplashActivity version, with Yes and Cancel buttons and the file name "sp2lite.apk".
     */
    fun downloadApkFile(
        activity: SettingActivity, mContext: Context, url: String
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.download_request_title))
        builder.setMessage(activity.resources.getText(R.string.download_request_message))
        builder.setCancelable(false)
        builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
            val apkFile =
                File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "sp2lite.apk")
            // Older copies are matched on "sp2lite" rather than "srw", so this cleanup leaves
            // files from the other overloads in place.
            val folder =
                File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath.toString() + "/")
            val files = folder.listFiles()
            for (file in files) {
                if (file.toString().contains("sp2lite") && file.toString().contains(".apk")) {
                    file.delete()
                }
            }
            val request =
                DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
            request.setDestinationUri(Uri.parse("file://" + apkFile.absolutePath))
            val manager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = manager.enqueue(request)

            mContext.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent) {
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                        if (context != null) {
                            val apkUri = uriFromFile(context, apkFile)
                            if (apkUri != null) {
                                showInstallAPKDialog(activity, apkUri)
                            }
                        }
                        mContext.unregisterReceiver(this)
                    }
                },
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )

        }
        // Cancel only closes the dialog; nothing has been enqueued at that point.
        builder.setNegativeButton(activity.resources.getText(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun uriFromFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, "com.superportalapp.lite.srw.provider", file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Shows the Yes/No install prompt. On Android O and later, when the app may not yet request
     * package installs, it also launches the unknown-sources settings screen for this package
     * right away.
     */
    private fun showInstallAPKDialog(activity: SettingActivity, uri: Uri) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.install_request_title))
        builder.setMessage(activity.resources.getText(R.string.install_request_message))
        builder.setCancelable(false)
        builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
            activity.installAPK(uri)
        }
        builder.setNegativeButton(activity.resources.getText(R.string.no)) { dialog, _ ->
            dialog?.dismiss()
        }
        val alertDialog = builder.create()
        // The dialog is built every time but shown only while the activity is not finishing.
        if (!activity.isFinishing) alertDialog.show()
        // This check runs right after the dialog is shown, so the settings screen can open on top
        // of the prompt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !activity.applicationContext.packageManager.canRequestPackageInstalls()) {
            // Request code 1234 is what the activity sees in its result callback when the user
            // returns from the settings screen.
            activity.startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                    Uri.parse(
                        String.format(
                            "package:%s",
                            activity.packageName
                        )
                    )
                ), 1234
            )
        }
    }

    /**
     * Used by the optional-update path. It shows something only on Android O and later: either a
     * dialog that explains the missing install permission, or the install prompt. Below O it
     * returns without showing anything.
     */
    private fun showOptionalInstallAPKDialog(activity: MainActivity, uri: Uri) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (!activity.applicationContext.packageManager.canRequestPackageInstalls()) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(activity.resources.getText(R.string.install_request_title))
                builder.setMessage(activity.resources.getText(R.string.unknown_permission_request))
                builder.setCancelable(false)
                // OK opens this package's unknown-sources settings screen. That dialog has no
                // install button, so the install prompt comes only from a later call once the
                // permission is granted.
                builder.setPositiveButton(activity.resources.getText(R.string.ok)) { _, _ ->
                    activity.startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                            Uri.parse(
                                String.format(
                                    "package:%s",
                                    activity.packageName
                                )
                            )
                        ), 1234
                    )
                }
                val alertDialog = builder.create()
                if (!activity.isFinishing) alertDialog.show()
            } else {
                // The permission is already granted, so the regular Yes/No install prompt is
                // shown.
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(activity.resources.getText(R.string.install_request_title))
                builder.setMessage(activity.resources.getText(R.string.install_request_message))
                builder.setCancelable(false)
                builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
                    activity.installAPK(uri)
                }
                builder.setNegativeButton(activity.resources.getText(R.string.no)) { dialog, _ ->
                    dialog?.dismiss()
                }
                val alertDialog = builder.create()
                if (!activity.isFinishing) alertDialog.show()
            }
        }
    }

    /**
     * SplashActivity twin of the SettingActivity prompt. It has the same buttons and the same
     * settings-screen launch on Android O and later when install permission is missing.
     */
    private fun showInstallAPKDialog(activity: SplashActivity, uri: Uri) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.install_request_title))
        builder.setMessage(activity.resources.getText(R.string.install_request_message))
        builder.setCancelable(false)
        builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
            activity.installAPK(uri)
        }
        builder.setNegativeButton(activity.resources.getText(R.string.no)) { dialog, _ ->
            dialog?.dismiss()
        }
        val alertDialog = builder.create()
        if (!activity.isFinishing) alertDialog.show()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !activity.applicationContext.packageManager.canRequestPackageInstalls()) {
            activity.startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                    Uri.parse(
                        String.format(
                            "package:%s",
                            activity.packageName
                        )
                    )
                ), 1234
            )
        }
    }

    /**
     * Overload picked for MainActivity callers. It shows a blocking progress dialog, then a second
     * later either decodes a data URL into a PNG or hands any other URL to DownloadManager.
     */
    fun downloadQRImage(
        activity: MainActivity,
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String
    ) {
        val progressDialog = ProgressDialog.show(
            activity, activity.resources.getText(R.string.download_title),
            activity.resources.getText(R.string.download_qr_start), true
        )
        progressDialog.setCancelable(false)
        // Handler() binds to the calling thread's Looper, so the save work runs one second later
        // on that thread while the progress dialog is showing.
        Handler().postDelayed({
            var fos: OutputStream?
            if (url.startsWith("data")) {
                // Keeps the text after the first comma. Example: "data:image/png;base64,AAAA"
                // yields "AAAA". If there is no comma, indexOf gives -1, so the whole URL is
                // decoded.
                val base64Source = url.substring(url.indexOf(",") + 1)
                val imageAsBytes = Base64.decode(base64Source, Base64.DEFAULT)
                val image = BitmapFactory.decodeStream(ByteArrayInputStream(imageAsBytes))

                // Whole seconds, so two saves within the same second get the same name.
                val currentTimeStamp = System.currentTimeMillis() / 1000L
                // On Android Q and later the file goes through MediaStore into Downloads/srw.
                // DISPLAY_NAME has no extension; the "image/png" MIME type is set alongside it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = activity.applicationContext.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        String.format("qrCode_%d", currentTimeStamp)
                    )
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/srw"
                    )
                    // insert may return null, and openOutputStream may throw
                    // FileNotFoundException. Either way fos ends up null and the failure toast is
                    // shown.
                    val imageUri: Uri? =
                        resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                    fos = try {
                        imageUri?.let { resolver.openOutputStream(it) }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    // Before Q, the file is written directly under the public Downloads/srw
                    // folder, which mkdir creates when it is missing.
                    val imagesDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .toString() + File.separator + "srw"
                    val file = File(imagesDir)
                    if (!file.exists()) {
                        file.mkdir()
                    }
                    val fileName = String.format("qrCode_%d.png", currentTimeStamp)
                    val imageFile = File(imagesDir, fileName)
                    fos = try {
                        FileOutputStream(imageFile)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                    // Asks the media scanner to index the file path. The callback only prints the
                    // scanned path and URI.
                    MediaScannerConnection.scanFile(
                        activity.applicationContext, arrayOf(imageFile.toString()), null
                    ) { path, uri -> println("External Storage scanned $path && url : $uri") }
                }
                // The progress dialog closes before writing, so it is gone on both the success and
                // the failure branches.
                progressDialog.dismiss()
                if (fos != null)
                    try {
                        // The quality value 100 is ignored for lossless PNG. The success dialog
                        // appears only after compress, flush and close finish without an
                        // IOException.
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.flush()
                        fos.close()
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(activity.resources.getText(R.string.download_title))
                        builder.setMessage(activity.resources.getText(R.string.download_qr_end))
                        builder.setNegativeButton(activity.resources.getText(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                        builder.create().show()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                else
                    Toast.makeText(activity, activity.resources.getText(R.string.toast_unable_download), Toast.LENGTH_LONG).show()
            } else {
                // A non-data URL is downloaded by DownloadManager into the public Downloads
                // folder, under the name URLUtil guesses from the URL, the content disposition and
                // the MIME type.
                val request = DownloadManager.Request(Uri.parse(url))
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val downloadingDescription = "Downloading $filename"
                try {
                    val uri = URL(url)
                    val baseUrl = uri.protocol + "://" + uri.host
                    request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(baseUrl))
                } catch (e: MalformedURLException) {
                    // When the URL cannot be parsed, no cookie header is added, and the download
                    // is still enqueued.
                    System.err.println("Error getting cookie for DownloadManager: $e")
                    e.printStackTrace()
                }
                request.addRequestHeader("User-Agent", userAgent)
                request.setTitle(filename)
                request.setDescription(downloadingDescription)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    filename
                )
                val manager: DownloadManager =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
                // Here the dialog closes right after enqueue, without waiting for the download to
                // finish.
                progressDialog.dismiss()
            }
        }, 1000)
    }

    /**
     * Overload for any Activity. It has the same flow as the MainActivity version; an explicit
     * if/else here gives the same null result that let gives there.
     */
    fun downloadQRImage(
        activity: Activity,
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String
    ) {
        val progressDialog = ProgressDialog.show(
            activity, activity.resources.getText(R.string.download_title),
            activity.resources.getText(R.string.download_qr_start), true
        )
        progressDialog.setCancelable(false)
        Handler().postDelayed({
            var fos: OutputStream?
            if (url.startsWith("data")) {
                val base64Source = url.substring(url.indexOf(",") + 1)
                val imageAsBytes = Base64.decode(base64Source, Base64.DEFAULT)
                val image = BitmapFactory.decodeStream(ByteArrayInputStream(imageAsBytes))

                val currentTimeStamp = System.currentTimeMillis() / 1000L
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = activity.applicationContext.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        String.format("qrCode_%d", currentTimeStamp)
                    )
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/srw"
                    )
                    val imageUri: Uri? =
                        resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                    fos = if (imageUri != null) {
                        try {
                            resolver.openOutputStream(imageUri)
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                            null
                        }
                    } else
                        null
                } else {
                    val imagesDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .toString() + File.separator + "srw"
                    val file = File(imagesDir)
                    if (!file.exists()) {
                        file.mkdir()
                    }
                    val fileName = String.format("qrCode_%d.png", currentTimeStamp)
                    val imageFile = File(imagesDir, fileName)
                    fos = try {
                        FileOutputStream(imageFile)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                    MediaScannerConnection.scanFile(
                        activity.applicationContext, arrayOf(imageFile.toString()), null
                    ) { path, uri -> println("External Storage scanned $path && url : $uri") }
                }
                // Whichever branch ran, fos is either an open stream or null at this point.
                progressDialog.dismiss()
                if (fos != null)
                    try {
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.flush()
                        fos.close()
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(activity.resources.getText(R.string.download_title))
                        builder.setMessage(activity.resources.getText(R.string.download_qr_end))
                        builder.setNegativeButton(activity.resources.getText(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                        builder.create().show()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                else
                    Toast.makeText(activity, activity.resources.getText(R.string.toast_unable_download), Toast.LENGTH_LONG).show()
            } else {
                val request = DownloadManager.Request(Uri.parse(url))
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val downloadingDescription = "Downloading $filename"
                try {
                    val uri = URL(url)
                    val baseUrl = uri.protocol + "://" + uri.host
                    request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(baseUrl))
                } catch (e: MalformedURLException) {
                    System.err.println("Error getting cookie for DownloadManager: $e")
                    e.printStackTrace()
                }
                request.addRequestHeader("User-Agent", userAgent)
                request.setTitle(filename)
                request.setDescription(downloadingDescription)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    filename
                )
                val manager: DownloadManager =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
                progressDialog.dismiss()
            }
        }, 1000)
    }

    /**
     * Renders the WebView at its full unconstrained size into an ARGB_8888 bitmap and saves it
     * through downloadScreenshot. When the measured width or height is zero, nothing is saved.
     */
    fun processScreenshot(activity: Activity, webView: WebView) {
        // UNSPECIFIED specs let the WebView report the size its content wants, not the size of its
        // parent. That size is then applied by layout.
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()
        // Null stands for the zero-size case, so the save step below can be skipped.
        val bitMap: Bitmap?
        if (webView.measuredWidth > 0 && webView.measuredHeight > 0) {
            bitMap =
                Bitmap.createBitmap(
                    webView.measuredWidth,
                    webView.measuredHeight,
                    Bitmap.Config.ARGB_8888
                )
            if (bitMap != null) {
                val canvas = Canvas(bitMap)
                // The canvas draws the still-empty bitmap onto itself, offset by its own height.
                // webView.draw then paints the page content into the same bitmap.
                canvas.drawBitmap(bitMap, 0f, bitMap.height.toFloat(), Paint())
                webView.draw(canvas)
            }
        } else
            bitMap = null
        // Saving starts only when a bitmap was created.
        if (bitMap != null) {
            downloadScreenshot(activity, bitMap)
        }
    }

    /**
     * Saves a bitmap as PNG through the same MediaStore or direct-file flow as the data-URL branch
     * of downloadQRImage. Files get the same "qrCode_" name and Downloads/srw folder, with a
     * one-second delay behind the progress dialog.
     */
    fun downloadScreenshot(
        activity: Activity,
        bitmap: Bitmap,
    ) {
        val progressDialog = ProgressDialog.show(
            activity, activity.resources.getText(R.string.download_title),
            activity.resources.getText(R.string.download_qr_start), true
        )
        progressDialog.setCancelable(false)
        Handler().postDelayed({
            var fos: OutputStream?
            val currentTimeStamp = System.currentTimeMillis() / 1000L
            // On Android Q and later MediaStore sets the location through RELATIVE_PATH. Earlier
            // versions write a file path directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = activity.applicationContext.contentResolver
                val contentValues = ContentValues()
                contentValues.put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    String.format("qrCode_%d", currentTimeStamp)
                )
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/srw"
                )
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                fos = if (imageUri != null) {
                    try {
                        resolver.openOutputStream(imageUri)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                } else
                    null
            } else {
                val imagesDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString() + File.separator + "srw"
                val file = File(imagesDir)
                if (!file.exists()) {
                    file.mkdir()
                }
                val fileName = String.format("qrCode_%d.png", currentTimeStamp)
                val imageFile = File(imagesDir, fileName)
                fos = try {
                    FileOutputStream(imageFile)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    null
                }
                MediaScannerConnection.scanFile(
                    activity.applicationContext, arrayOf(imageFile.toString()), null
                ) { path, uri -> println("External Storage scanned $path && url : $uri") }
            }
            progressDialog.dismiss()
            // A null stream, from a failed insert or a failed file open, shows the failure toast
            // in place of the success dialog.
            if (fos != null)
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    fos.close()
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(activity.resources.getText(R.string.download_title))
                    builder.setMessage(activity.resources.getText(R.string.download_qr_end))
                    builder.setNegativeButton(activity.resources.getText(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                    builder.create().show()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            else
                Toast.makeText(activity, activity.resources.getText(R.string.toast_unable_download), Toast.LENGTH_LONG).show()
        }, 1000)
    }
}
