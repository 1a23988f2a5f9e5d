/*
 * Drives MainActivity.onBackPressed by setting activity flags, WebViewMode and the Robolectric
 * WebView history. It then checks what the main WebView loaded, and the FAB visibility, mode and
 * flags each branch leaves behind.
 */
package com.obnerel.lite.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.components.FAB
import com.obnerel.lite.app.models.WebViewMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity.onBackPressed, one branch after another as the page puts the screen in each state. */
@RunWith(RobolectricTestRunner::class)
class BackTest {
    private lateinit var a: MainActivity
    private lateinit var wv: WebView
    private val base get() = TestHost.baseUrl
    /**
     * The shadow records the last URL passed to loadUrl, so the branches that load a page are
     * checked through it.
     */
    private val loaded get() = shadowOf(wv).lastLoadedUrl
    private val fab get() = a.findViewById<View>(R.id.fab)

    @Before fun setUp() {
        TestHost.reset()
        a = TestHost.launchMain()
        wv = CommonWebView.getMainWebViewData()!!
    }

    /** The WebView visits a page: it enters the history, then the page finishes. */
    private fun visit(url: String) { shadowOf(wv).pushEntryToHistory(url); shadowOf(wv).webViewClient.onPageFinished(wv, url) }
    private fun back() { a.onBackPressed(); TestHost.waitFor { true } }

    @Test fun backWalksHistoryThenLeavesFromHome() {
        visit("$base/en-my/home")
        visit("$base/en-my/slots")
        fab.visibility = View.VISIBLE
        // With two history entries, back goes to the previous page and hides the FAB.
        back()
        assertEquals("$base/en-my/home", wv.url)
        assertEquals(View.INVISIBLE, fab.visibility)
        // Reports home as finished before the second back, which then finishes the activity.
        shadowOf(wv).webViewClient.onPageFinished(wv, wv.url)
        assertFalse(a.isFinishing)
        back()
        assertTrue(a.isFinishing)
    }

    @Test fun backClosesLiveChatNestedGamePromoModalAndPopups() {
        a.isLiveChatWidgetPopUp = true
        back()
        // The live chat branch sends a "minimize" message to the page, so the evaluated script is
        // checked for that word.
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("\"minimize\""))
        a.isLiveChatWidgetPopUp = false

        a.isInNestedGame = true
        CommonWebView.openGameUrl = "$base/game_launcher?g=2"
        // A nested game goes back to CommonWebView.openGameUrl and restores game mode.
        back()
        assertEquals("$base/game_launcher?g=2", loaded)
        assertEquals(WebViewMode.GAME_MODE, WebViewMode.getWebViewMode())
        assertFalse(a.isInNestedGame)
        WebViewMode.init()

        visit("$base/en-my/promotion?promoId=9")
        a.promoModalPopUp = true
        // With a promoId in the URL, back loads the promotion page and marks history for clearing.
        // Without one, it closes the modal and reloads once.
        back()
        assertEquals("$base/en-mypromotion", loaded) // joins of getAppDomain() as written
        assertTrue(a.getShouldClearHistory())
        visit("$base/en-my/promotion")
        a.promoModalPopUp = true
        back()
        assertFalse(a.promoModalPopUp)
        assertEquals(1, shadowOf(wv).reloadInvocations)

        // A popup window the page opened (mode 99), then a promotion popup: each closes the popup view.
        val msg = Handler(Looper.getMainLooper()).obtainMessage().apply { obj = wv.WebViewTransport() }
        CommonWebView.initialChromeWebView(wv, wv, a, msg, a.findViewById<FAB>(R.id.fab))
        val popup = CommonWebView.getChromeWebViewData()!!
        WebViewMode.setWebViewMode(WebViewMode.OTHER_MODE)
        back()
        // A null parent shows that the popup was taken off the main WebView.
        assertNull(popup.parent)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
        wv.addView(popup)
        shadowOf(wv).setCanGoBack(false)
        a.isPromoPopUp = true
        back()
        assertNull(popup.parent)
        assertFalse(a.isPromoPopUp)
    }

    @Test fun backLeavesGameBankQrAndOtherPagesForHome() {
        visit("$base/en-my/home")
        visit("$base/game_launcher?g=1")
        WebViewMode.setWebViewMode(WebViewMode.GAME_MODE)
        fab.visibility = View.VISIBLE
        // Leaving a game hides the FAB, returns to normal mode and loads home with an empty
        // category, marking history for clearing.
        back()
        assertEquals(View.INVISIBLE, fab.visibility)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
        assertEquals("$base/en-myhome?category=", loaded)
        assertTrue(a.getShouldClearHistory())
        shadowOf(wv).webViewClient.onPageFinished(wv, loaded)

        visit("$base/bank-qr/pay")
        // In the bank QR flow, back loads the deposit page.
        a.inBankQR = true
        back()
        assertEquals("$base/en-mymyaccount/deposit", loaded)
        a.inBankQR = false

        // A page other than home with nothing to go back to: home in the chosen category.
        shadowOf(wv).webViewClient.onPageFinished(wv, "$base/en-my/myaccount/deposit")
        shadowOf(wv).setCanGoBack(false)
        a.selectedCategory = "S"
        back()
        // Category "S" gives the bare domain with "?category=S" appended.
        assertEquals("$base?category=S", loaded)
        assertFalse(a.isFinishing)
    }
}
