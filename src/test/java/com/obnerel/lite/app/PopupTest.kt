/*
 * Covers window.open from the main web view. openPopup drives the chrome client's onCreateWindow
 * the way the WebView does, and route feeds a URL to the popup's own client. The tests check where
 * each kind of URL ends up: in the popup, in the main web view, in another app, or in a dialog.
 * They also check whether the popup was detached from the main view afterwards. Before each test a
 * fresh main screen is launched and its recorded started activities are cleared, so
 * nextStartedActivity sees only what the popup causes.
 */
package com.obnerel.lite.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import com.obnerel.lite.app.components.ChromeWebViewClient
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.components.CustomPopupWebViewClient
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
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

/** The page's window.open, as the main web view hands it to its chrome client. */
internal fun openPopup(main: MainActivity): WebView {
    // The popup's host is the web view found by id in the activity's layout.
    val web = main.findViewById<WebView>(R.id.webView)
    // The message carries a WebViewTransport, which onCreateWindow fills with the new web view;
    // its target handler runs on the main looper.
    val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, web.WebViewTransport())
    // The two flags tell onCreateWindow this is not a dialog window and that it was opened by a
    // user gesture.
    assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, msg))
    // Reads the popup back from the transport; !! fails the test if the client returned true
    // without setting it.
    return (msg.obj as WebView.WebViewTransport).webView!!
}

/** A navigation inside the popup; returns whether its client took it over. */
internal fun route(popup: WebView, url: String): Boolean {
    val taken = shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, TestHost.request(url))
    // Runs what the client posted to the main thread before the caller checks the outcome.
    shadowOf(Looper.getMainLooper()).idle()
    return taken
}

/** Popup windows and where the popup's client sends their pages. */
@RunWith(RobolectricTestRunner::class)
class PopupTest {
    private lateinit var main: MainActivity
    private val mainWeb get() = main.findViewById<WebView>(R.id.webView)

    @Before fun setUp() {
        TestHost.reset()
        main = TestHost.launchMain()
        shadowOf(main).clearNextStartedActivities()
    }

    @Test fun popupOpensOverMainViewAndClosesThroughChromeClient() {
        // An ordinary outside page stays in the popup and switches to OTHER_MODE. Closing the
        // window detaches the popup, blanks it, and returns to NORMAL_MODE.
        val popup = openPopup(main)
        assertSame(popup, CommonWebView.getChromeWebViewData())
        assertSame(mainWeb, popup.parent)
        assertTrue(shadowOf(popup).webViewClient is CustomPopupWebViewClient)
        assertTrue(shadowOf(popup).webChromeClient is ChromeWebViewClient)
        assertTrue(route(popup, "https://pages.example/help"))
        assertEquals("https://pages.example/help", shadowOf(popup).lastLoadedUrl)
        assertEquals(WebViewMode.OTHER_MODE, WebViewMode.getWebViewMode())

        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertNull(popup.parent)
        assertEquals("about:blank", shadowOf(popup).lastLoadedUrl)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
    }

    @Test fun appLinksLeaveThePopupForOtherApps() {
        val cases = listOf(
            "mailto:help@site.example" to Intent.ACTION_SENDTO,
            "https://lin.ee/abc" to Intent.ACTION_VIEW,
            "https://partner-app.example/open" to Intent.ACTION_VIEW,       // config android-browser-url
            "https://partner-browser.example/page" to Intent.ACTION_VIEW,   // config browser-intent-url
            "tel:0123456" to Intent.ACTION_DIAL)
        // Each case opens a new popup, since a handled link detaches the popup it came from. The
        // data string is decoded before comparison because the intent may carry it
        // percent-encoded.
        for ((url, action) in cases) {
            val popup = openPopup(main)
            assertTrue(url, route(popup, url))
            val started = shadowOf(main).nextStartedActivity
            assertEquals(url, action, started.action)
            assertEquals(url, url, Uri.decode(started.dataString))
            assertNull(url, popup.parent)
        }
        // A config app-intent prefix with no app for it: the popup does not load the link itself.
        val popup = openPopup(main)
        // A null last URL shows the popup was given nothing to load.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, TestHost.request("whatsapp://send?text=hi")))
        assertNull(shadowOf(popup).lastLoadedUrl)
    }

    @Test fun sitePagesGoToTheMainView() {
        var popup = openPopup(main)
        // Site pages on another host are rewritten onto the test host and loaded in the main web
        // view, and the popup is closed.
        assertTrue(route(popup, "https://www.lobby.example/en-my/promotion?promoId=7"))
        assertEquals("${TestHost.baseUrl}/en-my/promotion?promoId=7", shadowOf(mainWeb).lastLoadedUrl)
        assertNull(popup.parent)

        popup = openPopup(main)
        // Built from the configured game URL, so it matches whatever the launch applied.
        val game = "${AppConfig.gameUrl}?t=1&game=slots"
        assertTrue(route(popup, game))
        assertEquals(game, shadowOf(mainWeb).lastLoadedUrl)
        // A game URL moves to the main view in GAME_MODE, shows the floating button, and marks the
        // activity as in game.
        assertEquals(WebViewMode.GAME_MODE, WebViewMode.getWebViewMode())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fab).visibility)
        assertTrue(main.isInGame)
        assertNull(popup.parent)
        // Reset because the flag lives on the activity and the routes that follow share it.
        main.isInGame = false

        popup = openPopup(main)
        // Live chat is the case that stays inside the popup, which remains attached.
        assertTrue(route(popup, "https://secure.livelyhelp.chat/chat"))
        assertEquals("https://secure.livelyhelp.chat/chat", shadowOf(popup).lastLoadedUrl)
        assertSame(mainWeb, popup.parent)

        // A fixed host: the stand-in's port could hold "404", which the client routes first.
        AppConfig.setAppDomain("https://www.lobby.example")
        popup = openPopup(main)
        // A login page in the popup closes it, blanks it, and loads the app domain in the main
        // view instead.
        route(popup, AppConfig.getAppDomain() + "login")
        assertNull(popup.parent)
        assertEquals("about:blank", shadowOf(popup).lastLoadedUrl)
        assertEquals(AppConfig.getAppDomain(), shadowOf(mainWeb).lastLoadedUrl)
    }

    @Test fun errorPagesAndApkLinks() {
        AppConfig.setAppDomain("https://www.lobby.example")
        var popup = openPopup(main)
        // An mredirect-error page also closes the popup.
        route(popup, AppConfig.getAppDomain() + "mredirect-error")
        assertNull(popup.parent)

        // A URL containing 404 is taken over and reported as a download that cannot be done; an
        // itms-services link gets a message that the download is for iOS only.
        assertTrue(route(openPopup(main), "https://files.example/404"))
        assertEquals(main.getString(R.string.toast_unable_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(route(openPopup(main), "itms-services://?action=download-manifest"))
        assertEquals(main.getString(R.string.toast_download_only_for_ios), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        popup = openPopup(main)
        // An .apk link is left to the WebView (false) while the app asks for storage write
        // permission and closes the popup.
        assertFalse(route(popup, "https://files.example/app.apk"))
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertNull(popup.parent)
    }
}
