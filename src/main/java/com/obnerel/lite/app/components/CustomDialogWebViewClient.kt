/*
 * Runs a WebView shown inside a card. It shows the loading indicator when a page starts and hides
 * it when the page finishes. Links stay in the same view. On pages of the chat host it hides the
 * card, switches the shared WebViewMode and redirects the page's window.close.
 */
package com.obnerel.lite.app.components

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.obnerel.lite.app.models.WebViewMode

class CustomDialogWebViewClient(val context: Context, private val loadingIndicator: LoadingIndicator, private val cardView: CardView) :
    WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadingIndicator.visibility = ProgressBar.VISIBLE
    }

    /**
     * Returning true after calling loadUrl keeps every navigation inside this same view. URLs
     * containing the chat host also hide the card and switch WebViewMode to LIVE_CHAT_MODE before loading.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if(url.contains("livelyhelp.chat")){
            cardView.visibility = CardView.GONE;
            WebViewMode.setWebViewMode(WebViewMode.LIVE_CHAT_MODE)
        }
        view.loadUrl(url)
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        loadingIndicator.visibility = ProgressBar.GONE

        if (url!!.contains("livelyhelp.chat") && view != null) {
            // After each chat page finishes, window.close is replaced with a function that calls
            // closeWindow('main') on a JavaScript object named JSBridge. This runs again on every
            // finished chat page, because a new page brings back the default window.close.
            view.loadUrl("javascript: window.close = function () { JSBridge.closeWindow('main'); }")
        }
    }

    /**
     * This fires for failed subresources as well as main pages, so one broken page can show
     * several toasts, each naming the error object.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        Toast.makeText(context, "Got Error! $error", Toast.LENGTH_SHORT).show()
    }

}
