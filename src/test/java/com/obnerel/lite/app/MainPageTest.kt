/*
 * Exercises MainActivity's main web view after TestHost has launched it. The areas covered are:
 * the first URL built from the stored language and affiliate id; how its CustomWebViewClient
 * routes site, outside and intent links; load errors and finished pages; the chrome client's
 * fullscreen view and file chooser; image interception; and connectivity broadcasts. launch() must
 * run first in each test, because it fills the lateinit activity and web view that `client` and
 * `loaded` read through their shadows. go() calls the client directly as the WebView would, then
 * runs a trivial TestHost.waitFor before the caller checks `loaded`.
 */
package com.obnerel.lite.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.WebViewMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** The main page and CustomWebViewClient's routes, and connectivity changes. */
@RunWith(RobolectricTestRunner::class)
class MainPageTest {
    /**
     * Set by launch(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var a: MainActivity
    private lateinit var wv: WebView
    private val base get() = TestHost.baseUrl
    /**
     * Re-read from the shadow on each use, so it follows whichever client the web view holds at
     * that point.
     */
    private val client get() = shadowOf(wv).webViewClient
    private val loaded get() = shadowOf(wv).lastLoadedUrl

    @Before fun setUp() = TestHost.reset()

    private fun launch() { a = TestHost.launchMain(); wv = CommonWebView.getMainWebViewData()!! }
    /**
     * A host-lookup error shared by the error test; only its code and description are filled in.
     */
    private val err = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    /**
     * Returns the client's verdict: true when it took the URL over instead of letting the web view
     * load it.
     */
    private fun go(url: String) = client.shouldOverrideUrlLoading(wv, TestHost.request(url)).also { TestHost.waitFor { true } }

    @Test fun opensAtAppDomainWithLanguageAndAffiliateAndShowsLoading() {
        SettingPref.write(SettingPref.CURRENT_LANGUAGE, "th-th")
        SettingPref.write(SettingPref.AFFILIATE_ID, "A7")
        launch()
        // The stored language th-th replaces the default en-my path, and the affiliate id is
        // appended as affid.
        assertEquals("$base/th-th?affid=A7", loaded)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
        val spinner = a.findViewById<View>(R.id.loadingIndicator)
        // Page start shows the loading spinner; progress 100 from the chrome client hides it
        // again.
        client.onPageStarted(wv, loaded, null)
        assertEquals(View.VISIBLE, spinner.visibility)
        shadowOf(wv).webChromeClient.onProgressChanged(wv, 100)
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test fun siteRoutesPromoModalBankQrLoginGameAndCategory() {
        launch()
        // A URL on another host with the site's path is rewritten onto the app domain, keeping
        // path and query. A promotion with a promoId raises the promo-modal flag.
        assertTrue(go("https://www.lobby.example/en-my/promotion?promoId=9"))
        assertEquals("$base/en-my/promotion?promoId=9", loaded)
        assertTrue(a.promoModalPopUp)
        // Cleared by hand before the next route.
        a.promoModalPopUp = false
        // Entering a bank-qr path sets inBankQR; the next ordinary site page clears it.
        go("$base/bank-qr/pay")
        assertTrue(a.inBankQR); assertEquals("$base/bank-qr/pay", loaded)
        go("$base/en-my/slots")
        assertFalse(a.inBankQR); assertEquals("$base/en-my/slots", loaded)
        // Forced visible first, so the check below shows that the login route hides it.
        a.findViewById<View>(R.id.fab).visibility = View.VISIBLE
        go("$base/en-my/login")
        assertEquals("$base/en-my/login", loaded)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.fab).visibility)
        // A game-launcher URL leaves the orientation unlocked.
        go("$base/game_launcher?g=1")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        // The page picked a category, a popup asked for it; the home page is then reloaded with it.
        a.selectedCategory = "S"; a.shouldLoadCategory = true
        // A history update at the bare base URL is where the pending category is picked up.
        client.doUpdateVisitedHistory(wv, base, false)
        assertEquals("$base/en-my?category=S", loaded)
        // That reload also asks for the history to be cleared on the next finished page.
        assertTrue(a.getShouldClearHistory())
    }

    @Test fun outsideLinksStartOtherApps() {
        launch()
        // The promo flag is set before the outside link; the link then leaves the app as a VIEW
        // intent carrying the same URI.
        a.promoModalPopUp = true
        go("https://partner.example/offer")
        assertEquals(Uri.parse("https://partner.example/offer"), shadowOf(a).nextStartedActivity.data)
        val pm = shadowOf(a.packageManager)
        // Registering a resolver makes the chat scheme count as handled by an installed app, so
        // the client hands the link on.
        val chat = Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?text=hi"))
        pm.addResolveInfoForIntent(chat, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "Chat" } })
        go("whatsapp://send?text=hi")
        assertEquals(chat.data, shadowOf(a).nextStartedActivity.data)
        // An intent: URL whose package resolves to nothing loads its percent-decoded
        // browser_fallback_url in the web view.
        go("intent://scan/#Intent;scheme=zxing;package=x.scan;S.browser_fallback_url=https%3A%2F%2Fwww.lobby.example%2Fapp;end")
        assertEquals("https://www.lobby.example/app", loaded)
        // Without a fallback, the client opens the store details page for the intent's package;
        // that store intent is made resolvable first.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x.scan"))
        pm.addResolveInfoForIntent(market, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
        go("intent://scan/#Intent;scheme=zxing;package=x.scan;end")
        assertEquals(market.data, shadowOf(a).nextStartedActivity.data)
    }

    @Test fun loadErrorsAndFinishedPages() {
        launch()
        // The errors for the favicon, another host, and a non-main-frame request are ignored. Only
        // a main-frame error on the site itself blanks the page and raises the error dialog.
        client.onReceivedError(wv, TestHost.request("$base/favicon.ico"), err)
        client.onReceivedError(wv, TestHost.request("https://cdn.example/x.js"), err)
        client.onReceivedError(wv, TestHost.request("$base/img/logo.png", mainFrame = false), err)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        client.onReceivedError(wv, TestHost.request("$base/en-my/slots"), err)
        assertEquals("about:blank", loaded)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.alert_error), shadowOf(alert).title)
        // The dialog's positive button reloads the home page.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { true }
        assertEquals("$base/en-my", loaded)
        // The reload asked for a clean history: the next finished page drops it.
        client.onPageFinished(wv, "$base/en-my")
        assertTrue(shadowOf(wv).wasClearHistoryCalled())
        assertFalse(a.getShouldClearHistory())
        assertEquals("$base/en-my", a.getLastPageUrl())
        wv.loadUrl("about:blank")
        // A finished data: page makes the client load the last kept page again.
        client.onPageFinished(wv, "data:text/html,x")
        assertEquals("$base/en-my", loaded)
        // A live-chat host switches the mode and loads a script that refers to
        // JSBridge.closeWindow.
        client.onPageFinished(wv, "https://x.livelyhelp.chat/c")
        assertEquals(WebViewMode.LIVE_CHAT_MODE, WebViewMode.getWebViewMode())
        assertTrue(loaded.contains("JSBridge.closeWindow"))
    }

    @Test fun fullscreenVideoAgainAndFileChooserWithOrWithoutCamera() {
        launch()
        val chrome = shadowOf(wv).webChromeClient
        // Runs twice to show that fullscreen can be entered again after leaving it: each show
        // attaches the view to the window's decor view, and each hide detaches it.
        repeat(2) {
            val video = View(a)
            chrome.onShowCustomView(video, null)
            assertSame(a.window.decorView, video.parent)
            chrome.onHideCustomView()
            assertNull(video.parent)
        }
        // Camera permission is granted up front, so the only thing that varies below is whether a
        // camera app resolves.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        var chosen: Array<Uri>? = null
        // No camera app: the gallery alone is offered, and its pick reaches the page.
        assertTrue(chrome.onShowFileChooser(wv, { chosen = it }, imageChooserParams))
        val picked = Uri.parse("content://media/external/images/media/7")
        // Feeding a result for the gallery intent back to the activity delivers the picked URI to
        // the page's callback.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)
        // A camera app, but the photo file can't be made: the chooser still opens.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } })
        // A plain file in place of the pictures directory makes creating the photo file inside it
        // fail.
        a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { deleteRecursively(); writeText("") }
        assertTrue(chrome.onShowFileChooser(wv, { chosen = it }, imageChooserParams))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivityForResult.intent.action)
    }

    @Test fun imageRequestsComeBackAsImages() {
        launch()
        val dir = Files.createTempDirectory("img")
        // Writes a real 4x4 image under the given name, sends its file URI through
        // shouldInterceptRequest on a worker thread, and returns the client's response or null.
        fun intercept(name: String): WebResourceResponse? {
            val file = dir.resolve(name).toFile()
            // Every file holds an image: only the path's extension decides.
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), if (name.endsWith(".jpg")) "jpg" else "png", file)
            var answer: WebResourceResponse? = null
            var done = false
            // Glide blocks for the image off the main thread, as the WebView calls its client.
            thread { answer = client.shouldInterceptRequest(wv, TestHost.request(file.toURI().toString())); done = true }
            assertTrue(TestHost.waitFor { done })
            return answer
        }
        for ((name, mime) in listOf("a.png" to "image/png", "b.jpg" to "image/jpeg")) {
            val answer = intercept(name)!!
            assertEquals(mime, answer.mimeType)
            assertTrue(answer.data.readBytes().isNotEmpty())
        }
        // Neither a path without an extension nor a .js path is answered, even though both files
        // hold image data.
        assertNull(intercept("photo"))
        assertNull(intercept("app.js"))
    }

    @Test fun followsWifiChanges() {
        launch()
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets both the legacy active NetworkInfo and the capabilities of the active network to a
        // single transport. It then sends CONNECTIVITY_ACTION so the activity re-reads the
        // connection.
        fun switchTo(type: Int, transport: Int) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            TestHost.waitFor { true }
        }
        switchTo(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(a.isWifiCon)
        switchTo(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertFalse(a.isWifiCon)
    }
}
