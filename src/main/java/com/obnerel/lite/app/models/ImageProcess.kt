/*
 * Makes a timestamped JPEG file path under the app's private photos folder for a camera capture.
 * It records the file's URI on the access object of the caller that asked for it, either the main
 * activity or the fullscreen dialog.
 */
package com.obnerel.lite.app.models

import android.content.Context
import android.net.Uri

import com.obnerel.lite.app.FullscreenDialog
import com.obnerel.lite.app.MainActivity

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object ImageProcess {
    @Throws(IOException::class)
    fun createImageFile(context: Context, from: String): File {
        val mainActivityAccess: MainActivity.Access = MainActivity.Access()
        val fullscreenDialogAccess: FullscreenDialog.Access = FullscreenDialog.Access()
        val directory: File = File(context.filesDir, "photos")

        // The name has second precision, so two calls in the same second get the same file, and
        // the existing one is deleted.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFile: File = File(directory, "$timeStamp.jpeg")


        // Only a File object is returned; no empty image file is created here, just the parent
        // folder when it is missing.
        if (imageFile.exists()) {
            // Delete file if exists
            imageFile.delete()
        } else {
            // Create the photos folder if it does not exist
            imageFile.parentFile.mkdirs()
        }

        // Any source other than exactly "main" writes the path to the dialog's access object;
        // "main" writes it to the activity's.
        when (from != "main") {
            true -> fullscreenDialogAccess.mCameraPhotoPath = Uri.fromFile(imageFile).toString()
            false -> mainActivityAccess.mCameraPhotoPath = Uri.fromFile(imageFile).toString()
        }

        return imageFile
    }
}
