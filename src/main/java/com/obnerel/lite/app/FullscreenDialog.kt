package com.obnerel.lite.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment

import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.components.LoadingIndicator
import com.obnerel.lite.app.models.WebViewMode

/**
 * Full-screen deposit / transfer dialog opened by MainActivity.fabOpenDialog. The argument
 * "Category" picks the page; CommonWebView.initialDialogWebView sets up its web view.
 */
class FullscreenDialog : DialogFragment() {

    /**
     * What the dialog's file chooser keeps until its result comes back.
     */
    class Access {
        var mCameraPhotoPath: String? = null
        var mUploadMessage: ValueCallback<Array<Uri>>? = null
    }

    var access = Access()

    // WebViewMode before fabOpenDialog set DIALOG_MODE; put back when the dialog closes.
    private var previousMode = WebViewMode.NORMAL_MODE

    companion object {
        const val INPUT_FILE_REQUEST_CODE = 1

        fun newInstance(): FullscreenDialog {
            val dialog = FullscreenDialog()
            // Read here, as fabOpenDialog switches the mode right after show().
            dialog.previousMode = WebViewMode.getWebViewMode()
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fullscreen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.dialogClose).setOnClickListener { goBack() }

        CommonWebView.initialDialogWebView(
            requireContext(), requireActivity(), this, view,
            view.findViewById<LoadingIndicator>(R.id.loadingIndicator),
            view.findViewById<CardView>(R.id.dialogToolbar),
            arguments?.getString("Category"),
            view.findViewById<TextView>(R.id.dialogTitle),
            access.mUploadMessage
        )
    }

    /**
     * Closes the dialog (close button, and the page's JSBridge.closeWindow on its own thread).
     */
    fun goBack() {
        activity?.runOnUiThread { dismiss() }
    }

    // Shared as the main screen shares (the dialog is shown by MainActivity).
    fun shareReferralInfo(info: String) {
        (requireActivity() as MainActivity).shareReferralInfo(info)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        WebViewMode.setWebViewMode(previousMode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INPUT_FILE_REQUEST_CODE && access.mUploadMessage != null) {
            // The returned data URI first, else the camera file; null when cancelled.
            val results: Array<Uri>? = if (resultCode == Activity.RESULT_OK) {
                if (data?.dataString != null) {
                    arrayOf(Uri.parse(data.dataString!!))
                } else {
                    access.mCameraPhotoPath?.let { arrayOf(Uri.parse(it)) }
                }
            } else {
                null
            }
            access.mUploadMessage?.onReceiveValue(results)
            access.mUploadMessage = null
        }
    }
}
