/*
 * Handles the browser-level events of the main WebView: load progress, new windows, file uploads,
 * full-screen views and alerts. Progress above 85 hides the shared loading indicator. Progress
 * above 50 lets CommonWebView run any pending jump that is flagged on it. New windows go to
 * CommonWebView with the main view and the FAB. File choosing needs camera permission and hands
 * the upload callback to MainActivity, which gets the chooser result. Full-screen views are laid
 * over the activity's decor view, and the main view's scroll position is restored after they
 * close.
 */
package com.obnerel.lite.app.components

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.utils.PermissionUtils

import java.io.File
import java.io.IOException

open class CustomWebChromeClient(
    private val activity: MainActivity,
    private val loadingIndicator: LoadingIndicator,
    private val mainWebView: WebView,
    private val fab: FAB,
    private val mUploadMessage: ValueCallback<Array<Uri>>?

) : WebChromeClient() {
    private var mOriginalOrientation = 0
    /**
     * mCustomView and mCustomViewCallback are non-null only while a full-screen view is shown, and
     * onHideCustomView clears the view. positionY holds the main view's scroll offset from the
     * latest show call.
     */
    private var mCustomViewCallback: CustomViewCallback? = null
    private var mCustomView: View? = null
    private var positionY: Int = 0

    override fun getDefaultVideoPoster(): Bitmap? {
        // The bitmap is an empty 25 by 15 RGB_565 image, used as the poster for video elements
        // that have none.
        return Bitmap.createBitmap(25, 15, Bitmap.Config.RGB_565)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The GONE check means visibility is set once, not again on every update above 85.
        if (newProgress > 85 && loadingIndicator.visibility != ProgressBar.GONE) {
            loadingIndicator.visibility = ProgressBar.GONE
        }
        // Each flag that is set triggers its own loadToTheUrl call on every update above 50 while
        // it stays set. If several flags are set, they run in the order below.
        if (newProgress > 50) {
            if (CommonWebView.isLoadToLogin) {
                CommonWebView.loadToTheUrl("login")
            }
            if (CommonWebView.isLoadToDeposit) {
                CommonWebView.loadToTheUrl("deposit")
            }
            if (CommonWebView.isLoadToTransfer) {
                CommonWebView.loadToTheUrl("transfer")
            }
            if (CommonWebView.isLoadToWithdraw) {
                CommonWebView.loadToTheUrl("withdraw")
            }
            if (CommonWebView.isLoadToPromotion) {
                CommonWebView.loadToTheUrl("promotion")
            }
            if (CommonWebView.isLoadToMyAcc) {
                CommonWebView.loadToTheUrl("myAcc")
            }
        }
    }


    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // Returning true tells WebView that the window request is handled, so resultMsg must be
        // used by CommonWebView to deliver the new WebView.
        CommonWebView.initialChromeWebView(view, mainWebView, activity, resultMsg, fab)
        return true
    }


    override fun onShowFileChooser(
        view: WebView,
        filePath: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Without camera permission, the permission is requested with request code 2 and false is
        // returned. The page gets no chooser, so the user must start the upload again after
        // granting.
        if (!PermissionUtils.checkCameraPermission(activity.applicationContext)) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA),
                2
            )
            return false
        }
        // The callback given at construction is answered with null, which WebView treats as a
        // cancelled choice.
        if (mUploadMessage != null) {
            mUploadMessage!!.onReceiveValue(null)
        }
        // The activity keeps the new callback, and the chooser result comes back with
        // INPUT_FILE_REQUEST_CODE.
        activity.setMUploadMessage(filePath)
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            var photoFile: File? = null
            try {
                // An IOException only leaves photoFile null. The camera intent then carries a null
                // EXTRA_OUTPUT.
                photoFile = activity.createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // The authority must match a provider declared in the manifest, or getUriForFile
            // throws.
            val saveImgUri = (if (photoFile != null)
                FileProvider.getUriForFile(
                    activity.application.applicationContext,
                    "com.superportalapp.lite.srw.provider",
                    photoFile
                ) else null)

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveImgUri)
            // The write grant lets the camera app store the photo at the content URI.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "image/*"
            val intentArray = arrayOf(takePictureIntent)
            // The chooser offers the gallery picker as its main intent and the camera as an extra
            // initial choice.
            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
            activity.startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), activity.INPUT_FILE_REQUEST_CODE)
        } else {
            // No camera app resolves: the gallery alone is offered, and its result answers the
            // stored callback.
            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "image/*"
            activity.startActivityForResult(Intent.createChooser(contentSelectionIntent, "Select images"), activity.INPUT_FILE_REQUEST_CODE)
        }
        // Returning true commits to answering filePath later, through the activity.
        return true
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        try {
            // The scroll offset is saved before the re-entry check, so even the rejected case
            // overwrites positionY.
            positionY = mainWebView.scrollY
            // A second show request while a view is displayed only hides the current view. The new
            // view is not shown.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = view
            mCustomViewCallback = callback
            // The cast assumes the decor view is a FrameLayout. If it is not, the exception is
            // only logged and nothing is shown.
            val decor = activity.window.decorView as FrameLayout
            decor.addView(mCustomView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            updateControls()
        } catch (e: Exception) {
            Log.d("CWC Err showCustomView", e.toString())
        }

    }

    /**
     * The custom view fills its parent, inset 40 pixels at the top and 100 at the bottom.
     */
    private fun updateControls() {
        @Suppress("DEPRECATION")
        val params = FrameLayout.LayoutParams(0, 0)

        params.bottomMargin = 100
        params.topMargin = 40
        params.leftMargin = 0
        params.rightMargin = 0
        params.height = MATCH_PARENT
        params.width = MATCH_PARENT

        if (mCustomView != null) {
            mCustomView!!.layoutParams = params
        }

    }


    override fun onHideCustomView() {
        super.onHideCustomView()
        try {
            val decor = activity.window.decorView as FrameLayout
            decor.removeView(mCustomView)
            mCustomView = null
            if (mCustomViewCallback != null) {
                mCustomViewCallback!!.onCustomViewHidden()
            }
            // The scroll restore runs 300 ms later on the main view's message queue, after the
            // custom view has been removed.
            @Suppress("DEPRECATION")
            mainWebView.postDelayed({ mainWebView.scrollTo(0, positionY) }, 300)
        } catch (e: Exception) {
            Log.d("CWC Err hideCustomView", e.toString())
        }
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Only this exact message, and only while in a game, gets the custom dialog. Every other
        // alert falls through to the default handling.
        if (activity.isInGame && message != null) {
            if (message == "Please make deposit for betting") {
                val builder = AlertDialog.Builder(view?.context)
                builder.setTitle("")
                builder.setMessage(message)
                builder.setNegativeButton("OK") { dialog, _ ->
                    dialog.dismiss()
                    activity.quitNestedGame()
                }
                builder.create().show()
                // The result is confirmed at once, so the page's alert() returns before the user
                // taps OK. The OK button then quits the nested game.
                result?.confirm()
                return true
            }
        }
        return super.onJsAlert(view, url, message, result)
    }
}
