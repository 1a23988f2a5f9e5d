package com.obnerel.lite.app.components

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.cardview.widget.CardView
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.models.WebViewMode

/**
 * Chrome client of a popup window (window.open) shown over the main web view.
 * CustomPopupWebViewClient closes popups through onCloseWindow.
 */
class ChromeWebViewClient(
    private val chromeWebView: WebView,
    private val mainWebView: WebView,
    private val activity: MainActivity
) : WebChromeClient() {

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        // Same close as MainActivity.goBack (CommonWebView.chromeWebViewClose), done at once.
        mainWebView.removeView(chromeWebView)
        chromeWebView.loadUrl("about:blank")

        // Popup mode ends; game mode set just before the close (a game opened from the popup) stays.
        if (WebViewMode.getWebViewMode() == WebViewMode.OTHER_MODE) {
            WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
        }

        // A payment popup showed the toolbar; it goes with the popup (as toolbarBack does).
        if (activity.isPaymentMode) {
            activity.findViewById<CardView>(R.id.mainToolbar)?.visibility = View.GONE
            activity.isPaymentMode = false
        }
        activity.shallCallWebChromeClientClose = false
    }
}
