/*
 * Routes and inspects URLs coming from the web view. It maps fixed keys to app package names,
 * checks whether any activity can open a URI, sends login, register and link callbacks to
 * MainActivity or the shared web view, and pulls a file extension or a bare host out of a URL. No
 * state is kept between calls.
 */
package com.obnerel.lite.app.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.UserPref
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

object CustomURLUtil {
    private const val IS_UNDEFINED = "IS_UNDEFINED"

    fun getPackageNameForAppIntent(url: String): String? {
        // The map is rebuilt on every call and matched by exact key, so only the five literal
        // strings match and a full link returns null.
        return object : HashMap<String, String>() {
            init {
                put("weixin", "com.tencent.mm")
                put("zalo", "com.zing.zalo")
                put("https://t.me", "org.telegram.messenger")
                put("skype", "com.skype.raider")
                put("whatsapp", "com.whatsapp")
            }
        }[url]
    }

    fun getApkName(url: Uri): String? {
        return url.lastPathSegment
    }

    fun appInstalledOrNot(context: Context, uri: String): Boolean {
        val pm = context.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri))
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit VIEW intents, so true
        // means at least one such handler exists for this URI.
        val resolveInfoList = pm.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfoList.size > 0
    }

    fun handleLineDeepLink(urlString: String, mainActivity: MainActivity, isWebViewClient: Boolean) {
        val uri: Uri = Uri.parse(urlString)
        if (urlString.endsWith("/deposit?externalLogin=true")) {
            mainActivity.loadUrl(true)
        } else if ("line-login" == uri.lastPathSegment) {
            val token = uri.getQueryParameter("t")
            val username = uri.getQueryParameter("username")
            // A sentinel value in either parameter skips storing anything and just reloads the
            // main page.
            if (token == IS_UNDEFINED || username == IS_UNDEFINED) {
                mainActivity.loadUrl(true)
            } else {
                if (username != null) {
                    UserPref.write("USERNAME", username)
                }
                UserPref.write("PASSWORD", "line")
                if (token != null) {
                    UserPref.write("ACCESS_TOKEN", token)
                }
                if (token != null) {
                    mainActivity.loadUrl(token)
                }
            }
        } else if ("line-register" == uri.lastPathSegment) {
            val registerUrl = uri.getQueryParameter("url")
            val query = uri.encodedQuery
            if (registerUrl == IS_UNDEFINED) {
                mainActivity.loadUrl(true)
            } else {
                if (query != null) {
                    // Dropping four characters strips a leading url= from the still-encoded query,
                    // so a query of url=X loads X exactly as encoded, without decoding.
                    CommonWebView.mainWebViewLoadUrl(query.substring(4))
                }
            }
        } else if ("line-link" == uri.lastPathSegment) {
            mainActivity.loadUrl(true);
            Toast.makeText(
                mainActivity,
                mainActivity.resources.getText(R.string.toast_success_link_line_account),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Unrecognised URLs are loaded only when the caller is the web view client; other
            // callers get no action.
            if (isWebViewClient) {
                CommonWebView.mainWebViewLoadUrl(urlString)
            }
        }
    }

    //You can found the file extension here
    fun getExtension(path: String?): String? {
        path ?: return null

        // The platform helper is tried first; for x.y/z it returns empty because z has no dot, and
        // the fallback then returns y/z.
        val urlExtension = MimeTypeMap.getFileExtensionFromUrl(path)
        if (!TextUtils.isEmpty(urlExtension)) {
            return urlExtension
        }

        val pathExtension = try {
            if (path.contains(".")) path.substring(path.lastIndexOf(".") + 1, path.length) else null
        } catch (e: NullPointerException) {
            null
        }

        return pathExtension
    }

    fun getDomainName(url: String): String {
        var domain = "null"

        try {
            val parsedUrl = URL(url)
            domain = parsedUrl.host
            domain = domain.removePrefix("www.")
        } catch (e: MalformedURLException) {
        } catch (e: URISyntaxException) {
        }

        return domain
    }
}
