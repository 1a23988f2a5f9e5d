/*
 * Steers the app's WebView: it shows the loading indicator when a page starts, re-encodes image
 * responses through Glide, and routes clicked links to in-app loads, external apps, intents or the
 * store. It also shows a retry dialog when a main-frame load fails, and after each load or history
 * update it adjusts flags and injects scripts. State is shared through fields on MainActivity
 * (promoModalPopUp, inBankQR, casPage, isPromoPopUp, selectedCategory, shouldLoadCategory, the
 * clear-history flag and the last page URL) and through WebViewMode. Flags raised while
 * intercepting or overriding a URL are read and cleared later in doUpdateVisitedHistory and
 * onPageFinished, so the order in which the WebView calls these callbacks matters.
 */
package com.obnerel.lite.app.components

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.CustomURLUtil
import com.obnerel.lite.app.utils.NetworkUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.net.URLConnection
import java.util.concurrent.ExecutionException

/**
 * isWifiCon is fixed at construction, so the image quality chosen below does not follow network
 * changes while this client stays attached.
 */
class CustomWebViewClient(
    private val activity: MainActivity,
    private val loadingIndicator: LoadingIndicator,
    private val fab: FAB,
    private val isWifiCon: Boolean
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon);
        // The check only avoids reassigning visibility when the indicator is already shown.
        if(loadingIndicator.visibility != View.VISIBLE) {
            loadingIndicator.visibility = View.VISIBLE;
        }
    }

    /**
     * The WebView calls this on a background thread, which is why the blocking futureBitmap.get()
     * below can wait for the download here.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val urlPath = request.url.toString()
        // promoModalPopUp goes up for a request containing both "promotion" and ".txt". It goes
        // down again at the next app-domain request that contains neither substring, and only if
        // it was up.
        if(urlPath.contains("promotion") && request.url.toString().contains(".txt")){
            activity.promoModalPopUp = true
        }else if(request.url.toString().contains(AppConfig.getAppDomain(false).toString()) && !request.url.toString().contains("promotion") && !request.url.toString().contains(".txt") && activity.promoModalPopUp){
            activity.promoModalPopUp = false
        }
        // The type comes from the path's extension, e.g. "/img/logo.png" gives "image/png". A path
        // with no extension gives null, and so does an extension URLConnection doesn't know, and
        // both skip the image branch.
        val mimetype = if (!TextUtils.isEmpty(CustomURLUtil.getExtension(request.url.path))) {
            URLConnection.guessContentTypeFromName(request.url.path);
        } else {
            null;
        }

        // Any favicon.ico request is answered locally with an image/png response that has no data,
        // so the icon is not fetched.
        if (request.url.toString().contains("favicon.ico")) {
            return WebResourceResponse(
                "image/png",
                null,
                null
            );
        }

        if (mimetype != null && mimetype.startsWith("image")) {
            try {
                // Glide downloads and decodes the image as a Bitmap; submit() returns a future
                // whose get() blocks until the bitmap is ready or the load fails.
                val futureBitmap: FutureTarget<Bitmap> = Glide.with(view)
                    .asBitmap()
                    .load(request.url.toString()).submit();

                val bitmap: Bitmap = futureBitmap.get();
                val outputStream = ByteArrayOutputStream();
                // Only JPEG and PNG types are re-encoded, at quality 100 on Wi-Fi and 70
                // otherwise. PNG is lossless, so Bitmap.compress ignores the quality for it. Any
                // other image type takes the else branch, which returns from the whole method with
                // the default loading.
                val inputStream: InputStream? = when {
                    mimetype.endsWith("jpg") or mimetype.endsWith("jpeg") -> {
                        if (isWifiCon) bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        else bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                        ByteArrayInputStream(outputStream.toByteArray());
                    };
                    mimetype.endsWith("png") ->{
                        if (isWifiCon) bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        else bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                        ByteArrayInputStream(outputStream.toByteArray());
                    }
                    else -> return super.shouldInterceptRequest(view, request);
                };

                // The re-encoded bytes are served under the same guessed mime type, so the page
                // receives the type it asked for.
                return WebResourceResponse(
                    mimetype,
                    "UTF-8",
                    inputStream
                );
            }catch (e: InterruptedException) {
                // On an interrupted or failed Glide load the stack trace is printed and execution
                // falls through to the default loading at the end.
                e.printStackTrace();
            } catch (e: ExecutionException) {
                e.printStackTrace();
            }
        }
        return super.shouldInterceptRequest(view, request)
    }


    /**
     * Returning true stops the WebView from loading the URL itself. Only a NullPointerException
     * escaping the body returns false, which hands the URL back to the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        try {
            Log.d("HELLOWORLD cwv", request.url.toString());
            if (request.url.toString().contains("/promotion") && request.url.toString().contains("promoId=")) {
                val appDomain = Uri.parse(request.url.toString()).host;
                val externalUrl = request.url.toString().substringAfter("https://${appDomain}");
                activity.promoModalPopUp = true;
                view.loadUrl(AppConfig.apiDomain + externalUrl);
                return true;
            }
            if(AppConfig.bankQrUrl.isNotEmpty()){
                // The loop stops at the first bank URL contained in the request, leaving inBankQR
                // true; if none matches, the last write is false. With an empty list the flag
                // keeps its old value.
                for(bankUrl in AppConfig.bankQrUrl){
                    if(request.url.toString().contains(bankUrl)){
                        activity.inBankQR = true;
                        break
                    }else{
                        activity.inBankQR = false;
                    }
                }
            }
            // Outside game mode, an exact link to the app domain plus "/login" hides the FAB,
            // steps back, then loads the login page itself rather than letting the WebView
            // navigate.
            if(request.url.toString() == AppConfig.getAppDomain() + "/login" && WebViewMode.getWebViewMode() != WebViewMode.GAME_MODE) {
                fab.visibility = View.INVISIBLE;
                view.goBack();
                view.loadUrl(AppConfig.getAppDomain() + "/login");
                return true;
            }
            if(request.url.toString().contains("redirect-error")){
                fab.visibility = View.INVISIBLE;
            }
            if(request.url.toString().contains("game_launcher") or request.url.toString().contains("game_launcher_2") or request.url.toString().contains(
                    AppConfig.gameUrl
                )){
                // Game launcher and game URLs release the orientation lock so the game page may
                // rotate.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            // http and https URLs are always consumed here. While the promotion modal is up, a URL
            // off the app domain opens in an external app via ACTION_VIEW and the activity goes
            // back. Every other network URL is passed to CustomURLUtil.handleLineDeepLink.
            if(URLUtil.isNetworkUrl(request.url.toString())) {
                println("The call of deeplinking is here ${request.url}")
                if (activity.promoModalPopUp && !request.url.toString()
                        .contains(AppConfig.getAppDomain(false).toString())) {
                    //Deeplink handle
                    val webIntent = Intent(Intent.ACTION_VIEW, request.url)
                    activity.startActivity(webIntent)
                    activity.goBack()
                } else {
                    CustomURLUtil.handleLineDeepLink(
                        request.url.toString(), activity, true
                    )
                }
                return true;
            }

            // For any other scheme, an installed app that can view the URI is launched directly.
            val uri = Uri.parse(request.url.toString());
            val packageManager = activity.packageManager;
            val intent = Intent(Intent.ACTION_VIEW).setData(uri);
            if (intent.resolveActivity(packageManager) != null) {
                activity.startActivity(intent);
                return true;
            }

            // For intent: URLs the parsed intent is made browsable, its component and selector are
            // cleared, and all four URI-grant flags are stripped. This keeps the page from
            // targeting a specific component or granting URI access. The fallbacks run in order:
            // resolving app, then browser_fallback_url in this WebView, then the store page for
            // the intent's package.
            if(request.url.toString().startsWith("intent:")){
                return try {
                    val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.component = null;
                    intent.selector = null;
                    intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv();
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(intent);
                        true
                    } else {
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                            true;
                        } else {
                            val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            if (marketIntent.resolveActivity(packageManager) != null) {
                                activity.startActivity(marketIntent);
                                true;
                            } else {
                                // The result is true even when nothing can handle the intent, so
                                // an intent: URL is never loaded into the WebView.
                                true;
                            }
                        }
                    }
                } catch (e: URISyntaxException) {
                    // A malformed intent: URL shows the "app not installed" toast and is still
                    // consumed.
                    Toast.makeText(activity.applicationContext, activity.resources?.getText(R.string.toast_app_not_install), Toast.LENGTH_SHORT).show();
                    true;
                }
            }

        } catch(e: NullPointerException) {
            return false
        }
        // A URL that matches no branch above (a non-network scheme with no handling app, not
        // intent:) is also consumed, so nothing is loaded for it.
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error);

        // Holds the negated result of NetworkUtils.checkWifiDataNetwork; it only decides the
        // outcome for failures outside the app domain.
        val isNetworkUnavailable: Boolean = !NetworkUtils.checkWifiDataNetwork(activity.applicationContext);
        val domainUrl: String? = AppConfig.getAppDomain(false);
        // This is true only when the failing URL starts with the app domain. A null domain, null
        // request or null URL gives false.
        val shouldShowAlertError: Boolean = domainUrl?.let {
            request?.url?.toString()?.startsWith(it);
        } ?: false;

        // Errors on the app domain are shown unless the url is white-listed
        val shouldShowCustomDialog: Boolean = if(shouldShowAlertError) {
            var shouldShow = true;
            AppConfig.androidWhiteListUrl?.let {
                // return@loop leaves the run block, ending the forEach at the first whitelist
                // entry found in the URL. A null whitelist keeps shouldShow true.
                run loop@ {
                    it.forEach { url ->
                        if(request?.url?.toString()?.contains(url) == true) {
                            shouldShow = false;
                            return@loop;
                        }
                    }
                }
            }
            shouldShow;
        } else {
            isNetworkUnavailable;
        };

        // A failed sub-resource (image, script) leaves the page as it is.
        if(shouldShowCustomDialog && request?.isForMainFrame != false) {
            // Because the test is != false, a null request counts as a main-frame failure.
            Log.d("HELLOWORLD cwv error", request?.url.toString());
            // The failed page is replaced with about:blank, but not when about:blank itself
            // failed, so it is not reloaded onto itself.
            if(request?.url.toString() != "about:blank" && view != null) {
                view.loadUrl("about:blank");
            }

            val alertDialog = AlertDialog.Builder(activity).create();
            alertDialog.setTitle(activity.resources.getText(R.string.alert_error).toString());
            alertDialog.setMessage(activity.resources.getText(R.string.alert_error_desc).toString());
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.resources.getText(R.string.alert_try_again).toString()) { _, _ ->
                activity.loadUrl(true);
            };

            // The dialog is shown only while the activity is not finishing, since a dialog needs a
            // live window to attach to.
            if(!activity.isFinishing) {
                alertDialog.show();
            }
        }
    }

    // Loads the home page when the finished page has an invalid domain name
    override fun onPageFinished(view: WebView?, url: String?) {

        if(url.toString() != "about:blank"){
            val appDomain = CustomURLUtil.getDomainName(url.toString())

            if(appDomain != null){
                if(appDomain.contains("null")){
                    val domainUrl = AppConfig.getAppDomain()
                    if(domainUrl != null) {
                        view?.loadUrl(domainUrl);
                    }
                }
            }
        }

        // For the live-chat URL the mode switches to LIVE_CHAT_MODE and window.close is redefined,
        // so a page that closes itself calls JSBridge.closeWindow('main') instead.
        val isLivelyHelpUrl = url?.contains("livelyhelp.chat");
        if (isLivelyHelpUrl!!) {
            WebViewMode.setWebViewMode(WebViewMode.LIVE_CHAT_MODE);
            view?.loadUrl("javascript: window.close = function () { JSBridge.closeWindow('main'); }");
        }
        // The optional upgrade check runs after every finished page.
        activity.checkOptionalVersionUpgrade();

        /* Reset the main web view history */
        if (activity.getShouldClearHistory() || (activity.getLastPageUrl()?.contains(
                "external-login-success",
                true
            ) == true)
        ) {
            // getLastPageUrl is read before setLastPageUrl below, so the "external-login-success"
            // test (ignoring case) applies to the previous page. Both the callback's view and the
            // R.id.webView view are cleared, and the flag is reset so clearing happens once per
            // request.
            view?.clearHistory();
            activity.findViewById<WebView>(R.id.webView).clearHistory();
            activity.setShouldClearHistory(false);
        }
        if(url != null) {
            activity.setLastPageUrl(url);
        }

        /* Enable LiveChatWidget visibility check when page finished loading */
        val jsScript = "window.LiveChatWidget.on(\"visibility_changed\", function(data) {\n" +
                "   JSBridge.postMessage(JSON.stringify({ action: \"liveChatVisibilityChanged\", data: { visibility: data.visibility } }));\n" +
                "});";
            // evaluateJavascript exists from API 19; older versions run the same script through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view?.evaluateJavascript(jsScript, null);
            } else {
                view?.loadUrl("javascript:${jsScript};");
            }

        super.onPageFinished(view, url);
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        if (url != null) {
            // casPage is raised further down by an earlier update on a casino page, and this
            // update consumes it. With category "C" and a URL equal to the app domain, the main
            // WebView is sent to the domain plus "?category=C" and history clearing is requested.
            if (activity.casPage) {
                // Loading url from casino live page
                activity.casPage = false;
                if (activity.selectedCategory == "C" && url == AppConfig.getAppDomain(false)) {
                    activity.setShouldClearHistory(true);
                    val domainUrl = AppConfig.getAppDomain();
                    if (domainUrl != null) {
                        CommonWebView.getMainWebViewData()?.loadUrl("$domainUrl?category=C");
                    }
                }
            } else if (activity.inBankQR && url.contains("/myaccount/deposit")) {
                // inBankQR, set when a bank QR link was followed, is cleared once the deposit page
                // is reached.
                activity.inBankQR = false;
            } else {
                // The category is loaded into the home page once: shouldLoadCategory is lowered
                // right away, and an empty selectedCategory skips it.
                if (activity.selectedCategory != "" && url == AppConfig.getAppDomain(false) && activity.shouldLoadCategory) {
                    // Loading category to home page
                    activity.setShouldClearHistory(true);
                    activity.shouldLoadCategory = false;
                    val domainUrl = AppConfig.getAppDomain();
                    if (domainUrl != null) {
                        CommonWebView.getMainWebViewData()?.loadUrl("$domainUrl?category=${activity.selectedCategory}");
                    }
                }
            }
            // This tests the WebView's current URL rather than the url argument, with "casino"
            // appended directly to the app domain.
            if (view?.url?.contains(AppConfig.getAppDomain() + "casino") == true) {
                activity.casPage = true;
            }

            /* Reset the promotion pop-up flags */
            if ((activity.promoModalPopUp || activity.isPromoPopUp) && (!url.contains("/promotion") || !url.contains("promoId="))) {
                // Both promotion flags drop when either "/promotion" or "promoId=" is missing. For
                // example "/promotion?promoId=3" keeps them, while plain "/promotion" clears them.
                activity.isPromoPopUp = false;
                activity.promoModalPopUp = false;
            }
        }

        // Outside game mode a viewport meta tag is appended on every history update. "/vip" pages
        // allow zooming up to 10x, and every other page, including a null url whose text is
        // "null", is locked at scale 1.0.
        if (WebViewMode.getWebViewMode() != WebViewMode.GAME_MODE) {
            if (url.toString().contains("/vip")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    view?.evaluateJavascript(
                        "var meta = document.createElement('meta');" +
                                "meta.setAttribute('name', 'viewport');" +
                                "meta.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes');" +
                                "document.getElementsByTagName('head')[0].appendChild(meta);", null
                    )
                else view?.loadUrl(
                    "javascript:" +
                            "var meta = document.createElement('meta');" +
                            "meta.setAttribute('name', 'viewport');" +
                            "meta.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes');" +
                            "document.getElementsByTagName('head')[0].appendChild(meta);" + ";"
                );
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    view?.evaluateJavascript(
                        "var meta = document.createElement('meta');" +
                                "meta.setAttribute('name', 'viewport');" +
                                "meta.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no');" +
                                "document.getElementsByTagName('head')[0].appendChild(meta);", null
                    )
                else view?.loadUrl(
                    "javascript:" +
                            "var meta = document.createElement('meta');" +
                            "meta.setAttribute('name', 'viewport');" +
                            "meta.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no');" +
                            "document.getElementsByTagName('head')[0].appendChild(meta);" + ";"
                );
            }
        }

        // super is called only after the flags and the injected viewport are handled.
        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
