/*
 * Routes every navigation requested inside a popup WebView by matching the URL, by substring or
 * prefix, against fixed patterns and the lists in AppConfig. A match can hand the URL to another
 * app through an Intent, load it into the main WebView through CommonWebView, leave it to the
 * WebView, or load it into the popup itself. Most branches that leave the popup call the chrome
 * client's onCloseWindow or MainActivity.goBack afterwards. State is shared with MainActivity
 * through flags such as isInGame, isInNestedGame and shallCallWebChromeClientClose, and with
 * CommonWebView through its game URL fields. onPageFinished consumes the close flag that the URL
 * handling sets.
 */
package com.obnerel.lite.app.components

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.api.UserAuth
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.CustomURLUtil
import com.obnerel.lite.app.utils.FileDownloader
import com.obnerel.lite.app.utils.PermissionUtils

import java.net.URISyntaxException

/**
 * Both constructor values are nullable and are mostly used through safe calls, but the .apk branch
 * dereferences mainActivity with !!, so it must be non-null whenever an .apk link is clicked.
 */
class CustomPopupWebViewClient(private var mainActivity: MainActivity?, private var fab: FAB?) :
    WebViewClient() {

    /**
     * Checks run in a fixed order and the first match wins. Returning true means this client
     * handled the URL, and false lets the WebView load it. Any URL that matches nothing reaches
     * the end, where it is loaded into the popup itself and true is returned.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        Log.d("HELLOWORLD cpwv", request.url.toString())
        val url = request.url.toString()
        if (url.contains("mailto:")) {
            view.webChromeClient?.onCloseWindow(view)
            val emailAddress: String = url.replace("mailto:", "")
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
            mainActivity?.startActivity(emailIntent)
            mainActivity?.goBack()
            return true
        } else if (url.contains("/promotion")) {
            if (url.contains("promoId=")) {
                val uri = Uri.parse(request.url.toString())
                val domain = uri.host
                val path = url.substringAfter("https://$domain")
                mainActivity?.setShouldClearHistory(true)
                CommonWebView.getMainWebViewData()?.loadUrl(AppConfig.apiDomain + path)
                view.webChromeClient?.onCloseWindow(view)
                return true
            }
        }
        if (url.contains(AppConfig.getAppDomain() + "redirect")) {
            // This only shows the toolbar and does not return, so the redirect URL still goes
            // through the remaining checks.
            mainActivity?.showToolbar()
        }

        // Do not block or handle these URLs - let the WebView load them normally
        if (url.contains("dgcom://")) {
            return false
        }

        if (url.contains(".apk")) {
            // Without storage permission, the permissions are requested with request code 2 and
            // nothing is downloaded on this click. In both cases the popup is closed and false is
            // returned.
            val permission = PermissionUtils.checkExternalStoragePermission(mainActivity!!)

            if (!permission) {
                mainActivity?.let {
                    ActivityCompat.requestPermissions(
                        it,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ),
                        2
                    )
                }
            } else {
                FileDownloader.downloadApkFile(mainActivity!!, url)
            }

            view.webChromeClient?.onCloseWindow(view)
            return false
        } else if (url.contains("lin.ee") ||
            url.contains("m.partner-games.example") ||
            url.contains("slots.partner-club.example") ||
            url.contains("line.me/ti/p/") ||
            url.contains("https://line.me") ||
            url.contains("direct.lc.chat")) {
            // These hosts are sent to whatever external app handles ACTION_VIEW, and the popup is
            // closed and stepped back.
            view.webChromeClient?.onCloseWindow(view)
            val browser = Intent(Intent.ACTION_VIEW, request.url)
            mainActivity?.startActivity(browser)
            mainActivity?.goBack()

            return true
        } else if (url.contains("pages/livetv-match")) {
                // Unlike the branch above, this opens the match page externally without calling
                // onCloseWindow on the popup.
                val browser = Intent(Intent.ACTION_VIEW, request.url)
                mainActivity?.startActivity(browser)
                mainActivity?.goBack()
                return true
        } else {
            // Any other URL opened while a game is running is treated as a nested game and shown
            // in the main WebView. As a result, every check below runs only when isInGame is not
            // true.
            if (mainActivity?.isInGame == true) {
                mainActivity?.isInNestedGame = true
                CommonWebView.setGameUrl(url)

                gameUrlHandling(url)

                view.webChromeClient?.onCloseWindow(view)

                mainActivity?.hideSystemBars()

                return true
            }
        }

        // handle android app intent
        for (item in AppConfig.androidBrowserUrls!!) {
            if (url.contains(item)) {
                // The flag is set before launching, so the next onPageFinished closes the popup.
                // goBack sits in finally, so it runs whether startActivity succeeds or throws
                // ActivityNotFoundException.
                mainActivity?.shallCallWebChromeClientClose = true
                try {
                    mainActivity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (
                    e: ActivityNotFoundException
                ) {
                    Toast.makeText(
                        mainActivity?.applicationContext,
                        mainActivity?.resources?.getText(R.string.toast_app_not_install),
                        Toast.LENGTH_LONG
                    ).show()
                } finally {
                    mainActivity?.goBack()
                }
                return true
            }
        }

        // game URLs are opened in the main webview
        if (url.contains("game_launcher") || url.contains("game_launcher_2") || url.contains(AppConfig.gameUrl)) {
            // Clearing initialGameUrl and recording openGameUrl before loading lets CommonWebView
            // treat this URL as the game that was opened. isInGame is set afterwards, so later
            // popup links take the nested-game branch above.
            CommonWebView.initialGameUrl = ""
            CommonWebView.openGameUrl = url
            CommonWebView.setGameUrl(url)
            gameUrlHandling(url)

            view.webChromeClient?.onCloseWindow(view)

            mainActivity?.isInGame = true
            mainActivity?.shouldLoadCategory = true

            mainActivity?.hideSystemBars()
            return true
        } else if (url.contains("livelyhelp.chat")) {
            WebViewMode.setWebViewMode(WebViewMode.LIVE_CHAT_MODE)
        } else {
            // App-intent prefixes are tried before the error and scheme checks, and a handled
            // intent ends routing.
            if (intentContactToBrowser(url, view)) return true

            // This is a plain substring test, so "404" anywhere in the URL, including a query
            // value, triggers the download-failure dialog.
            if (url.contains("404")) {
                mainActivity?.goBack()
                val alertDialog = AlertDialog.Builder(mainActivity)
                alertDialog.setTitle(mainActivity?.resources?.getText(R.string.toast_unable_download))
                alertDialog.setPositiveButton(mainActivity?.resources?.getText(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                val alert = alertDialog.create()
                alert.show()
                return true
            } else if (url.startsWith("itms-services")) {
                mainActivity?.goBack()
                val alertDialog = AlertDialog.Builder(mainActivity)
                alertDialog.setTitle(mainActivity?.resources?.getText(R.string.toast_unable_download))
                alertDialog.setMessage(mainActivity?.resources?.getText(R.string.toast_download_only_for_ios))
                alertDialog.setPositiveButton(mainActivity?.resources?.getText(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                val alert = alertDialog.create()
                alert.show()
                return true
            }

            for (item in AppConfig.browserIntentUrls!!) {
                // This prefix test does not depend on item, so a promotion page under the app
                // domain returns false on the first iteration and the WebView loads it. If
                // browserIntentUrls is empty, the test is never reached.
                if (url.startsWith(AppConfig.getAppDomain() + "promotion")) {
                    return false
                } else if (url.startsWith(item)) {
                    mainActivity?.shallCallWebChromeClientClose = true
                    try {
                        mainActivity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (
                        e: ActivityNotFoundException
                    ) {
                        Toast.makeText(
                            mainActivity?.applicationContext,
                            mainActivity?.resources?.getText(R.string.toast_app_not_install),
                            Toast.LENGTH_LONG
                        ).show()
                    } finally {
                        mainActivity?.goBack()
                    }
                    return true
                }
            }


            if (url.startsWith("tel:")) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(url)
                mainActivity?.startActivity(intent)
                mainActivity?.goBack()
                return true
            }

            if (loginAndErrorUrl(url, view)) return true
        }

        // This is reached for unmatched URLs, for live-chat URLs and after the mredirect-error
        // handling, and each of them is loaded into the popup.
        WebViewMode.setWebViewMode(WebViewMode.OTHER_MODE)

        view.loadUrl(url)
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        // This one-shot flag is reset before the close, so only the first finished page after an
        // intent launch closes the popup.
        if (mainActivity?.shallCallWebChromeClientClose == true) {
            mainActivity?.shallCallWebChromeClientClose = false
            view.webChromeClient?.onCloseWindow(view)
        }

        // A finished login page hides the FAB and starts the login flow through UserAuth with the
        // activity.
        if (url == AppConfig.getAppDomain() + "login") {
            mainActivity?.dismissFAB()
            mainActivity?.let { UserAuth.loginChromeUser(it) }
        }

        super.onPageFinished(view, url)
    }

    /**
     * This shows the FAB, switches to GAME_MODE and loads the URL into the main WebView, while the
     * caller closes the popup.
     */
    private fun gameUrlHandling(url: String) {
        fab?.visibility = View.VISIBLE
        WebViewMode.setWebViewMode(WebViewMode.GAME_MODE)

        CommonWebView.mainWebViewLoadUrl(url)
    }

    /**
     * The login URL stops the popup load and reloads through MainActivity. For mredirect-error,
     * the function returns false even after stopping, so the caller still goes on to load the URL
     * into the popup.
     */
    private fun loginAndErrorUrl(url: String, view: WebView): Boolean {
        if (url == AppConfig.getAppDomain() + "login") {
            view.stopLoading()

            view.webChromeClient?.onCloseWindow(view)

            mainActivity?.loadUrl(true)
            return true
        }
        if (url == AppConfig.getAppDomain() + "mredirect-error") {
            view.stopLoading()

            if (UserPref.read("KEEP_LOGGED_IN", false) == true) {
                mainActivity?.alertLogin()
            } else {
                view.webChromeClient?.onCloseWindow(view)
            }
        }
        return false
    }


    /**
     * Each prefix in appIntentUrls is tried in order. A URISyntaxException from Intent.parseUri
     * shows a toast and moves on to the next prefix, and false is returned only if no prefix led
     * to a handled intent.
     */
    private fun intentContactToBrowser(
        url: String,
        view: WebView,
    ): Boolean {
        for (item in AppConfig.appIntentUrls!!) {
            if (url.startsWith(item)) {
                try {
                    return intentContactDetails(item, url, view)
                } catch (e: URISyntaxException) {
                    Toast.makeText(
                        mainActivity?.applicationContext,
                        mainActivity?.resources?.getText(R.string.toast_app_not_install),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        return false
    }

    private fun intentContactDetails(
        intent: String,
        url: String,
        view: WebView
    ): Boolean {
        // If a package name is known, the installed app is launched, or else a market details page
        // is opened when something resolves it. The URL counts as handled even when neither is
        // available.
        val id: String? = CustomURLUtil.getPackageNameForAppIntent(intent)
        if (id != null) {
            val manager = mainActivity?.packageManager
            val launchIntent: Intent? =
                manager?.getLaunchIntentForPackage(id)
            if (launchIntent != null) {
                mainActivity?.startActivity(launchIntent)
            } else {
                val marketIntent: Intent =
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=$id"))
                if (manager?.let { marketIntent.resolveActivity(it) } != null) {
                    mainActivity?.startActivity(marketIntent)
                }
            }
            mainActivity?.goBack()
            return true
        }
        // BROWSABLE is added and the component and selector are cleared, so resolution goes by
        // action, data and category rather than by an explicit target named in the URI.
        val urlIntent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        urlIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        urlIntent.component = null
        urlIntent.selector = null
        if (mainActivity?.packageManager?.let { urlIntent.resolveActivity(it) } != null) {
            mainActivity?.startActivity(urlIntent)
            mainActivity?.goBack()
            return true
        }
        // The browser_fallback_url extra carried in the intent URI is loaded into the popup when
        // no activity resolves the intent.
        val fallbackUrl: String? = urlIntent.getStringExtra("browser_fallback_url")
        if (fallbackUrl != null) {
            view.loadUrl(fallbackUrl)
            mainActivity?.goBack()
            return true
        }
        // When nothing resolves and there is no fallback, the popup still steps back and the URL
        // is reported as handled.
        mainActivity?.goBack()
        return true
    }
}
