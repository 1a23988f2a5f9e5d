package com.obnerel.lite.app.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.obnerel.lite.app.FullscreenDialog
import com.obnerel.lite.app.models.ImageProcess
import com.obnerel.lite.app.utils.PermissionUtils

import java.io.IOException

/**
 * Chrome client for the dialog's web view: the file chooser, whose result comes back through
 * FullscreenDialog.onActivityResult.
 */
class DialogWebChromeClient(
    private val context: Context,
    private val activity: Activity,
    mUploadMessage: ValueCallback<Array<Uri>>?,
    private val dialog: FullscreenDialog
) : WebChromeClient() {

    override fun onShowFileChooser(
        view: WebView,
        filePath: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Without camera permission, ask for it (request code 2); the page opens the chooser again.
        if (!PermissionUtils.checkCameraPermission(context)) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 2)
            return false
        }
        // A chooser still pending is answered with null.
        dialog.access.mUploadMessage?.onReceiveValue(null)
        dialog.access.mUploadMessage = filePath

        // The camera is offered when a camera app resolves; the gallery always.
        var cameraIntents = arrayOf<Intent>()
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            try {
                val photoFile = ImageProcess.createImageFile(context, "dialog")
                // The dialog reads this path when the camera returns no data URI.
                dialog.access.mCameraPhotoPath = Uri.fromFile(photoFile).toString()
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, "com.superportalapp.lite.srw.provider", photoFile))
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                cameraIntents = arrayOf(takePictureIntent)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"
        val chooserIntent = Intent.createChooser(contentSelectionIntent, "Select images")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents)
        dialog.startActivityForResult(chooserIntent, FullscreenDialog.INPUT_FILE_REQUEST_CODE)
        return true
    }
}
