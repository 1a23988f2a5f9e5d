package com.obnerel.lite.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/**
 * Whether the app holds a permission. Callers ask for a missing one themselves (request code 2).
 */
object PermissionUtils {
    fun checkExternalStoragePermission(context: Context): Boolean {
        // Callers ask for both storage permissions, so both must be held.
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun checkCameraPermission(context: Context): Boolean {
        return isGranted(context, Manifest.permission.CAMERA)
    }

    private fun isGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
