/*
 * Holds one process-wide set of WebViews (the main page view, a popup view for windows the page
 * opens, and a dialog view for transfer or deposit) and drives their setup, navigation and cleanup
 * through companion functions. initialMainWebView must run first, since almost every load, reload
 * and script call goes through mainWebViewData and silently does nothing while it is null. Page
 * navigation is a two-step handshake: loadIntoPages raises one isLoadTo flag and loads the home
 * page, and loadToTheUrl clears that flag and opens the page path. Download details, game URLs,
 * the language and the navigation path are also kept in shared companion fields.
 */
package com.obnerel.lite.app.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obnerel.lite.app.FullscreenDialog
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.models.CustomUserAgent
import com.obnerel.lite.app.models.JSBridge
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.FileDownloader
import com.obnerel.lite.app.utils.PermissionUtils
import com.superportalapp.lite.srw.R

class CommonWebView private constructor() {
    companion object {
        /**
         * Set only by initialMainWebView; the popup, live chat and game helpers all act on this
         * view.
         */
        private var mainWebViewData: WebView? = null
        /**
         * Replaced with a new WebView each time initialChromeWebView runs; chromeWebViewClose
         * detaches it but leaves this reference set.
         */
        private var chromeWebViewData: WebView? = null
        var dialogWebViewData: WebView? = null
        /**
         * These four fields hold one pending download while storage permission is requested; each
         * new request without permission overwrites all four.
         */
        var downloadUrl: String? = null
        var downloadUserAgent: String? = null
        var downloadContentDisposition: String? = null
        var downloadMimetype: String? = null
        /**
         * Built by setGameUrl with a fresh timestamp; chromeWebViewReload reloads it in the main
         * view.
         */
        var gameURL: String? = null
        var openGameUrl: String? = null
        var initialGameUrl: String? = null
        private const val JSBRIDGE = "JSBridge"
        /**
         * Read once when the companion is first used and read again in initialDialogWebView, so a
         * language change is only seen there.
         */
        var selectedLang: String = SettingPref.read("CURRENT_LANGUAGE","").toString()
        /**
         * Cleared only by loadToTheUrl; checkNavigationPath reads it but leaves it set.
         */
        private var navigatePath:String? = null
        var isLoadToWithdraw: Boolean = false
        var isLoadToPromotion: Boolean = false
        var isLoadToLogin: Boolean = false
        var isLoadToTransfer: Boolean = false
        var isLoadToMyAcc: Boolean = false
        var isLoadToDeposit: Boolean = false

        fun getMainWebViewData(): WebView? = mainWebViewData
        fun getChromeWebViewData(): WebView? = chromeWebViewData
        fun getNavigatePath(): String? = navigatePath
        fun setNavigatePath(path: String?) { navigatePath = path }

        /**
         * Configures the layout's WebView, attaches the JS bridge, clients and download routing,
         * then stores it as mainWebViewData.
         */
        fun initialMainWebView(activity: MainActivity, loadingIndicator: LoadingIndicator, fab: FAB, mUploadMessage: ValueCallback<Array<Uri>>?, isWifiCon: Boolean){
            val webView = activity.findViewById<WebView>(R.id.webView)
            // Loads the app domain into Glide's memory and disk cache ahead of use; the returned
            // target is not kept.
            Glide.with(webView).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).load(AppConfig.getAppDomain(false)).submit()

            // The empty context menu listener together with disabling long click stops long-press
            // menus on links and images.
            webView.setOnCreateContextMenuListener(View.OnCreateContextMenuListener { _, _, _ -> })
            webView.isLongClickable = false

            val settings = webView.settings
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            settings.setSupportMultipleWindows(true)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = true

            settings.textZoom = 100
            settings.loadsImagesAutomatically = true
            // Mixed content is refused and file URLs may not reach other file or web origins,
            // while plain file access stays on.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            @Suppress("DEPRECATION")
            settings.allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            settings.allowUniversalAccessFromFileURLs = false
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.userAgentString = CustomUserAgent.userAgentMode

            val bridge = JSBridge(activity.application.applicationContext, activity)
            // The same bridge object is exposed under two names, so page scripts can call either
            // JSBridge or Android.
            webView.addJavascriptInterface(bridge, JSBRIDGE)
            // The blob download script hands its data URL to Android.processBase64Data.
            webView.addJavascriptInterface(bridge, "Android")
            webView.webViewClient = CustomWebViewClient(activity, loadingIndicator, fab, isWifiCon)
            webView.webChromeClient =
                CustomWebChromeClient(activity, loadingIndicator, webView, fab, mUploadMessage)

            // Checks run in order: missing storage permission first, then URLs containing ".apk",
            // then "blob:" URLs, then any other download.
            webView.setDownloadListener{ url, userAgent, contentDisposition, mimetype,  _ ->
                if (!PermissionUtils.checkExternalStoragePermission(activity)) {
                    // If storage permission is missing, request it and keep the download for later.
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                        2
                    )
                    downloadUrl = url
                    downloadUserAgent = userAgent
                    downloadContentDisposition = contentDisposition
                    downloadMimetype = mimetype
                    return@setDownloadListener
                }

                else if (url != null && url.contains(".apk")) {
                    // Download APK file.
                    FileDownloader.downloadApkFile(activity, url)
                }
                // Download QR image and screenshot.
                else if (url != null && url.startsWith("blob:")) {
                    // Blob URLs that match an entry in AppConfig.downloadScreenshotUrl are saved
                    // as a screenshot of the WebView instead of having their blob content read.
                    if (AppConfig.downloadScreenshotUrl.any { url.contains(it) }) {
                        FileDownloader.processScreenshot(activity, webView)
                    }
                    else {
                        // The blob URL is spliced into the script text; the page fetches it with
                        // XHR, converts it to a data URL with FileReader and pushes it back
                        // through the bridge.
                        webView.evaluateJavascript(
                            "javascript: (() => {" +
                                    "async function getBase64StringFromBlobUrl() {" +
                                    "const xhr = new XMLHttpRequest();xhr.open('GET', '" + url + "', true);" +
                                    "xhr.setRequestHeader('Content-type', 'image/png');" +
                                    "xhr.responseType = 'blob';" +
                                    "xhr.onload = () => {" +
                                    "if (xhr.status === 200) {const blobResponse = xhr.response;" +
                                    "const fileReaderInstance = new FileReader();fileReaderInstance.readAsDataURL(blobResponse);" +
                                    "fileReaderInstance.onloadend = () => {console.log('Downloaded' + ' ' + '" + url + "' + ' ' + 'successfully!');" +
                                    "const base64data = fileReaderInstance.result;Android.processBase64Data(base64data);}}};" +
                                    "xhr.send();}" +
                                    "getBase64StringFromBlobUrl();}" +
                                    ") ()", null
                        )
                    }
                }
                else {
                    // Every download that is neither an APK nor a blob, such as a plain image
                    // link, goes here.
                    FileDownloader.downloadQRImage(activity, url, userAgent!!, contentDisposition!!, mimetype!!)
                }
            }

            mainWebViewData = webView
        }

        /**
         * Handles a window-open request from the main view's chrome client by creating a popup
         * WebView, adding it inside the given view and returning it through the message.
         */
        fun initialChromeWebView(view: WebView, mainWebView: WebView, activity: MainActivity, msg: Message, fab: FAB){
            // Scrolls the host view to its top-left so the popup, which fills it with match-parent
            // size, lines up with the visible area.
            view.scrollTo(0, 0)
            chromeWebViewData = WebView(activity)
            // Chrome webview settings put here ...
            val settings = chromeWebViewData!!.settings
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.domStorageEnabled = true
            settings.allowContentAccess = true
            @Suppress("DEPRECATION")
            settings.allowUniversalAccessFromFileURLs = false

            // Keeps the popup's renderer at important priority even when the view is not visible.
            chromeWebViewData!!.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            chromeWebViewData!!.addJavascriptInterface(JSBridge(activity.application, activity), CommonWebView.JSBRIDGE)
            chromeWebViewData!!.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            view.addView(chromeWebViewData)
            // The transport must be given the new WebView before sendToTarget; the page's
            // window.open is completed with whatever view the transport holds.
            val transport = msg.obj as WebView.WebViewTransport
            transport.webView = chromeWebViewData
            msg.sendToTarget()

            // The touch listener gets the floating button, so touches on the popup can act on it.
            chromeWebViewData!!.setOnTouchListener(ChromeWebViewTouchListener(fab))

            chromeWebViewData!!.webViewClient = CustomPopupWebViewClient(activity, fab)
            chromeWebViewData!!.webChromeClient = ChromeWebViewClient(chromeWebViewData!!, mainWebView, activity)

        }

        /**
         * Sets up the dialog's WebView with the shared user agent and bridge, then opens the
         * transfer page for pageCategory "transfer" and the deposit page for anything else, null
         * included.
         */
        fun initialDialogWebView(context: Context, activity: Activity, dialogActivity: FullscreenDialog, dialogView: View,
                                 loadingIndicator: LoadingIndicator, toolbar: CardView, pageCategory: String?,
                                 toolbarTitle: TextView, mUploadMessage: ValueCallback<Array<Uri>>?) {
            dialogWebViewData = dialogView.findViewById(com.obnerel.lite.app.R.id.smallWebView)

            val settings = dialogWebViewData!!.settings
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            settings.userAgentString = CustomUserAgent.userAgentMode

            dialogWebViewData!!.addJavascriptInterface(JSBridge(context, dialogActivity), JSBRIDGE)
            dialogWebViewData!!.webViewClient = CustomDialogWebViewClient(context, loadingIndicator, toolbar)
            // Refreshes the language setting before the dialog page loads.
            selectedLang =SettingPref.read("CURRENT_LANGUAGE","").toString()
            if (pageCategory == "transfer"){
                dialogWebViewData!!.loadUrl(AppConfig.apiDomain+"/myaccount/transfer-liteapp")
                toolbarTitle.text = dialogActivity.resources.getText(com.obnerel.lite.app.R.string.transfer)
            } else {
                dialogWebViewData!!.loadUrl(AppConfig.apiDomain+"/myaccount/deposit-liteapp")
                toolbarTitle.text = dialogActivity.resources.getText(com.obnerel.lite.app.R.string.deposit)
            }

            dialogWebViewData!!.webChromeClient = DialogWebChromeClient(context, activity, mUploadMessage, dialogActivity)

            // Unlike the main view, this listener has no APK or blob branches; every permitted
            // download goes to downloadQRImage.
            dialogWebViewData!!.setDownloadListener{ url, userAgent, contentDisposition, mimetype,  _ ->
                if (!PermissionUtils.checkExternalStoragePermission(context)) {
                    // If storage permission is missing, request it and keep the download for later.
                    dialogActivity.activity?.let {
                        // If the dialog has no attached activity, no permission is asked for but
                        // the pending download is still stored.
                        ActivityCompat.requestPermissions(
                            it, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                            2
                        )
                    }

                    downloadUrl = url
                    downloadUserAgent = userAgent
                    downloadContentDisposition = contentDisposition
                    downloadMimetype = mimetype
                }
                else {
                    // With no attached activity the download is skipped without notice.
                    dialogActivity.activity?.let{ FileDownloader.downloadQRImage(it, url, userAgent, contentDisposition, mimetype) }
                }
            }
        }

        /**
         * Raises the flag for the requested page and loads the home page; a name not in the list
         * raises no flag but the home page still loads.
         */
        fun loadIntoPages(page:String) {
            when (page) {
                "withdraw" -> isLoadToWithdraw = true
                "promotion" -> isLoadToPromotion = true
                "transfer" -> isLoadToTransfer = true
                "myAccount" -> isLoadToMyAcc = true
                "deposit" -> isLoadToDeposit = true
                "login" -> isLoadToLogin = true
                else -> {
                    println("No pages found in the loadIntoPages")
                }
            }
            mainWebViewLoadUrl()
        }

        /**
         * Clears the page's flag and opens its path on the API domain; any name not matched,
         * "login" included, clears the login flag and opens /login.
         */
        fun loadToTheUrl(page:String) {
            when (page) {
                "withdraw" ->{
                    isLoadToWithdraw = false
                    // Nothing loads when apiDomain is null, yet the flag above and navigatePath
                    // below are still cleared.
                    AppConfig.apiDomain?.let { mainWebViewData?.loadUrl(it+"/myaccount/withdraw") }
                }
                "promotion" ->{
                    isLoadToPromotion = false
                    AppConfig.apiDomain?.let { mainWebViewData?.loadUrl(it+"/promotion") }
                }
                "myAcc" ->{
                    isLoadToMyAcc = false
                    AppConfig.apiDomain?.let { mainWebViewData?.loadUrl(it+"/myaccount") }
                }
                "transfer" ->{
                    isLoadToTransfer = false
                    AppConfig.apiDomain?.let { mainWebViewData?.loadUrl(it+"/myaccount/transfer") }
                }
                "deposit" ->{
                    isLoadToDeposit = false
                    AppConfig.apiDomain?.let { mainWebViewData?.loadUrl(it+"/myaccount/deposit") }
                }
                else -> {
                    isLoadToLogin = false
                    AppConfig.apiDomain?.let { mainWebViewData?.loadUrl(it+"/login") }
                }
            }
            // Clearing the path here ends the handshake started by checkNavigationPath.
            navigatePath = null
        }

        /**
         * Picks the start page: no stored navigation path loads home, a path without an access
         * token goes to login, and a known path goes through loadIntoPages.
         */
        fun checkNavigationPath() {
            if (navigatePath != null) {
                // Only the absence of a stored token is checked, so a path to any page, known or
                // not, leads to login when signed out.
                if (UserPref.read("ACCESS_TOKEN",null) == null){
                    loadIntoPages("login")
                } else {
                    when (navigatePath) {
                        "withdraw" ->  loadIntoPages("withdraw")
                        "promotion" -> loadIntoPages("promotion")
                        "transfer" ->  loadIntoPages("transfer")
                        "myAccount" -> loadIntoPages("myAccount")
                        "deposit" ->   loadIntoPages("deposit")
                        else -> mainWebViewLoadUrl()
                    }
                }
            }
            else {
                mainWebViewLoadUrl()
            }
        }

        fun setGameUrl(url: String) {
            // Replaces the value of the first query parameter with the current time.
            try {
                val firstSplit = Regex("=").split(url, 2).toTypedArray()
                // With no "&" after the first "=", remainingQuery is empty and the result ends in
                // "=<now>&", as in "a?t=1" becoming "a?t=<now>&".
                val secondSplit = Regex("&").split(firstSplit[1], 2).toTypedArray()
                val remainingQuery = if (secondSplit.size > 1) secondSplit[1] else ""
                gameURL = firstSplit[0] + "=" + System.currentTimeMillis() + "&" + remainingQuery
                // initialGameUrl is only filled while it holds an empty string; a null value is
                // left as it is.
                if (initialGameUrl == ""){
                    initialGameUrl = firstSplit[0]+"="+System.currentTimeMillis()+"&"+remainingQuery
                }
            } catch (exc: ArrayIndexOutOfBoundsException) {
                // Url without "=" is ignored.
            }
        }

        fun mainWebViewLoadUrl() {
            // A stored affiliate id is added as an affid query parameter to the home URL.
            val affiliateId = SettingPref.read("AFFILIATE_ID", null)
            // Check if has affiliate id in mobile view client
            if (affiliateId != null) {
                AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl("$it?affid=$affiliateId") }
            } else if ("srw" == "demo") {
                AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl(it) }
            } else {
                AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl(it) }
            }
        }

        /**
         * Loads home with the activity's selected category, after the affiliate id when one is
         * stored, then restores the system bars.
         */
        fun mainWebViewRedirectHome(activity: MainActivity) {
            val affiliateId = SettingPref.read("AFFILIATE_ID", null)
            // Check if has affiliate id in mobile view client
            if (affiliateId != null) {
                AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl("$it?affid=$affiliateId&category=${activity.selectedCategory}") }
            } else if ("srw" == "demo") {
                AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl(it) }
            } else {
                // This branch asks getAppDomain with false, unlike the affiliate branch, which
                // uses the default call.
                AppConfig.getAppDomain(false)?.let { mainWebViewData?.loadUrl("$it?category=${activity.selectedCategory}") }
            }
            // Update System bars after the webView load redirect Url
            activity.showSystemBars()
        }

        fun mainWebViewLoadUrl(url: String) {
            // Main webView load url
            mainWebViewData?.loadUrl(url)
        }

        fun mainWebViewReload() {
            mainWebViewData?.reload()
        }

        /**
         * evaluateJavascript exists from API 19 (KITKAT); older versions run the same call as a
         * javascript: URL.
         */
        fun mainWebViewMinimizeLiveChat() {
            val function = "window.LiveChatWidget.call(\"minimize\")"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mainWebViewData?.evaluateJavascript(function, null)
            } else {
                val js = "javascript:$function;"
                mainWebViewData?.loadUrl(js)
            }
        }

        fun mainWebViewMaximizeLiveChat() {
            val function = "window.LiveChatWidget.call(\"maximize\")"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Posting runs the script on the view's UI thread, which a WebView requires, so
                // callers on other threads can use this.
                mainWebViewData?.post {
                    mainWebViewData?.evaluateJavascript(function, null)
                }
            } else {
                mainWebViewData?.post {
                    val js = "javascript:$function;"
                    mainWebViewData?.loadUrl(js)
                }
            }
        }

        /**
         * The page answers through JSBridge.postMessage with the live chat state and the given
         * url, so the reply arrives in the bridge, not as a return value.
         */
        fun mainWebViewCheckLiveChatAvailability(url: String){
            // Ask the page to report the live chat state back through the JS bridge
            val function = "JSBridge.postMessage(JSON.stringify({ action: \"liveChatAvailabilityChanged\", data: { state: LiveChatWidget.get(\"state\") }, url: \"$url\" }));\n"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mainWebViewData?.evaluateJavascript(function, null)
            } else {
                val js = "javascript:$function;"
                mainWebViewData?.loadUrl(js)
            }
        }

        /**
         * The user agent is applied inside a posted runnable, so the try block only covers the
         * posting; errors in the runnable itself are not caught here.
         */
        fun mainWebViewReInitUserAgent() {
            /** WebView Re-initialize UserAgent **/
            try {
                if(mainWebViewData != null){
                    mainWebViewData!!.post {
                        val settings = mainWebViewData?.settings
                        settings?.userAgentString = CustomUserAgent.userAgentMode
                    }
                }
            } catch (exc: Exception) {
                println("MainWebViewReInitUserAgent Error "+exc.localizedMessage)
            }
        }

        /**
         * Both values are URL-encoded before being placed in the query, so a username like "a b"
         * is sent as "a%20b".
         */
        fun mainWebViewLoadUrl(token: String, username: String) {
            if(mainWebViewData != null){
                val url = String.format(
                    AppConfig.apiDomain+"/external-login-success?t=%s&loginid=%s&isMobile=true&isHomePage=true",
                    Uri.encode(token),
                    Uri.encode(username)
                )
                mainWebViewData!!.loadUrl(url)
            }
        }

        /**
         * Sets game mode and reloads the stored game URL in the main view; nothing happens while
         * gameURL is null.
         */
        fun chromeWebViewReload() {
            if (gameURL != null){
                WebViewMode.setWebViewMode(WebViewMode.GAME_MODE)
                mainWebViewLoadUrl(gameURL!!)
            }
        }

        /**
         * The popup is detached from the main view and blanked with about:blank, which stops its
         * page running.
         */
        fun chromeWebViewClose() {
            if (mainWebViewData != null) {
                mainWebViewData?.removeView(chromeWebViewData)
                chromeWebViewData?.loadUrl("about:blank")
            }
        }

        /**
         * Passing true to clearCache also removes disk cache files, not only memory.
         */
        fun clearAllWebViewCache() {
            mainWebViewData?.clearCache(true)
            dialogWebViewData?.clearCache(true)
            chromeWebViewData?.clearCache(true)
        }

        /**
         * Leaves a game by walking a snapshot of the main view's history from the current entry
         * back to the start, going back or reloading home.
         */
        fun mainWebViewExitGameLauncher(activity: MainActivity){
            val mWebBackForwardList = mainWebViewData!!.copyBackForwardList()
            activity.isInGame = false
            // Back webView history for exit game
            for (i in mWebBackForwardList.currentIndex downTo 0) {  // Search url for back webView not show game url
                val historyItem = mWebBackForwardList.getItemAtIndex(i)
                val urlHist = historyItem.url

                // An error page in history clears the history and loads home with the selected
                // category, ending the walk.
                if (urlHist.contains("redirect-error")) {
                    activity.setShouldClearHistory(true)
                    AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl(it+"home?category=${activity.selectedCategory}") }
                    break
                } else if (urlHist.contains(AppConfig.gameUrl) || !urlHist.contains(AppConfig.apiDomain.toString())) {
                    mainWebViewData!!.goBack()
                } else if (urlHist.contains("home") || urlHist == AppConfig.apiDomain + "/") {
                    activity.setShouldClearHistory(true)
                    AppConfig.getAppDomain()?.let { mainWebViewData?.loadUrl(it+"home?category=${activity.selectedCategory}") }
                    break
                } else {
                    break
                }
            }

            // Resetting openGameUrl to empty marks that no game is open.
            openGameUrl = ""
            // Update System bars after back from game to home page
            activity.showSystemBars()
        }

    }
}
