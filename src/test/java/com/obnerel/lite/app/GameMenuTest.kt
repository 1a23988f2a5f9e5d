/*
 * Plays the floating game-mode menu through its buttons and checks the web view, the shared
 * WebViewMode and the menu's visibility after each option. enterGame opens a game URL from a
 * popup, checks that game mode and the menu are on, and taps the menu's first child. tap then
 * clicks an option, counting from zero after that first child. Deposit depends on the stored
 * login: a token the backend accepts opens the dialog, no token shows a login alert, and a
 * rejected token with kept credentials logs in again. The last test checks FabUtils' layer numbers
 * directly.
 */
package com.obnerel.lite.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.FabUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The floating menu of game mode, and FabUtils' layers. */
@RunWith(RobolectricTestRunner::class)
class GameMenuTest {
    /**
     * Built on AppConfig.gameUrl, so the app treats it as a game page and switches to game mode.
     */
    private val game get() = "${AppConfig.gameUrl}?t=1&game=slots"

    @Before fun setUp() = TestHost.reset()

    /**
     * Child 0 of this group is the toggle button and children 1 to 5 are the options.
     */
    private fun fab(main: MainActivity) = main.findViewById<ViewGroup>(R.id.fab)
    private fun web(main: MainActivity) = main.findViewById<WebView>(R.id.webView)

    /** A game opened from a popup, as the site opens it; then the menu button tapped. */
    private fun enterGame(main: MainActivity) {
        route(openPopup(main), game)
        assertEquals(WebViewMode.GAME_MODE, WebViewMode.getWebViewMode())
        assertEquals(View.VISIBLE, fab(main).visibility)
        fab(main).getChildAt(0).performClick()
    }

    /** Options in setupFAB's order: deposit, reload, fund, back, home. */
    private fun tap(main: MainActivity, option: Int) {
        // The offset of one skips the toggle at child 0, so option 0 is child 1.
        fab(main).getChildAt(option + 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun depositWithTokenOpensDialog() {
        UserPref.write("USERNAME", "demo")
        UserPref.write("PASSWORD", "demo1234")
        UserPref.write("KEEP_LOGGED_IN", true)
        val main = TestHost.launchMain()
        enterGame(main)
        // One toggle plus five options gives six children, all shown once the menu is open.
        assertEquals(6, fab(main).childCount)
        (1..5).forEach { assertEquals(View.VISIBLE, fab(main).getChildAt(it).visibility) }

        tap(main, 0)
        // The stored token is checked with the stand-in first; the dialog opens on its answer.
        assertTrue(TestHost.waitFor { main.supportFragmentManager.findFragmentByTag("tag") != null })
        val dialog = main.supportFragmentManager.findFragmentByTag("tag") as FullscreenDialog
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals("deposit", dialog.arguments?.getString("Category"))
        assertEquals(WebViewMode.DIALOG_MODE, WebViewMode.getWebViewMode())
        // After a choice the options are hidden again, as child 1 shows.
        assertEquals(View.INVISIBLE, fab(main).getChildAt(1).visibility)
    }

    @Test fun withoutTokenLoginAlertOrChromeRelogin() {
        val main = TestHost.launchMain()
        enterGame(main)
        tap(main, 0)
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(main.getString(R.string.login_alert), shadowOf(alert).title)
        // Declining the alert leaves the game: the mode goes back to NORMAL_MODE and the menu is
        // hidden.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
        assertEquals(View.INVISIBLE, fab(main).visibility)

        // Kept logged in with a token the stand-in rejects: the fund option logs in again and
        // reopens the site logged in.
        UserPref.write("ACCESS_TOKEN", "stale")
        main.updateToken()
        UserPref.write("USERNAME", "demo")
        UserPref.write("PASSWORD", "demo1234")
        UserPref.write("KEEP_LOGGED_IN", true)
        enterGame(main)
        // Option 2 is fund.
        tap(main, 2)
        assertTrue(TestHost.waitFor { shadowOf(web(main)).lastLoadedUrl?.contains("external-login-success") == true })
        // The reload carries the new token the backend issued for demo.
        assertTrue(shadowOf(web(main)).lastLoadedUrl!!.contains("t=${TestHost.backend.member("demo", "token")}&loginid=demo"))
        assertEquals(View.INVISIBLE, fab(main).visibility)
    }

    @Test fun reloadBackAndHome() {
        val main = TestHost.launchMain()
        enterGame(main)
        tap(main, 1)
        // Reload calls reload on the web view once rather than loading a URL again.
        assertEquals(1, shadowOf(web(main)).reloadInvocations)
        assertEquals(View.INVISIBLE, fab(main).getChildAt(1).visibility)

        // A game opened from inside the game is nested: back returns to the first game.
        route(openPopup(main), "https://provider.example/play?id=9")
        assertEquals("https://provider.example/play?id=9", shadowOf(web(main)).lastLoadedUrl)
        tap(main, 3)
        // Back from the nested game loads the first game URL again and stays in game mode.
        assertEquals(game, shadowOf(web(main)).lastLoadedUrl)
        assertEquals(WebViewMode.GAME_MODE, WebViewMode.getWebViewMode())

        // Back leaves the game: history is walked back past the game pages to the site page.
        shadowOf(web(main)).pushEntryToHistory("${TestHost.baseUrl}/en-my/slots")
        shadowOf(web(main)).pushEntryToHistory(game)
        tap(main, 3)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
        assertEquals(View.INVISIBLE, fab(main).visibility)
        // goBack is called once, and game mode ends along with the menu.
        assertEquals(1, shadowOf(web(main)).goBackInvocations)

        enterGame(main)
        // Home uses the selected category as the category query on the app domain.
        main.selectedCategory = "S"
        tap(main, 4)
        assertEquals(AppConfig.getAppDomain(false) + "?category=S", shadowOf(web(main)).lastLoadedUrl)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
        assertEquals(View.INVISIBLE, fab(main).visibility)
    }

    @Test fun fabLayersRiseToTheMiddleOption() {
        val views = List(5) { ImageView(RuntimeEnvironment.getApplication()) }
        // Layers rise toward the middle and fall again: five views give 1,2,3,2,1, and four give
        // 1,2,2,1 with two middles sharing the top layer.
        assertEquals(listOf(1, 2, 3, 2, 1), views.map { FabUtils.getLayerNumber(views, it) })
        val four = views.take(4)
        assertEquals(listOf(1, 2, 2, 1), four.map { FabUtils.getLayerNumber(four, it) })
        // The expected values match (n + 1) / 2 in integer division: 6/2=3, 5/2=2 and 2/2=1.
        assertEquals(3, FabUtils.getMaxLayer(5))
        assertEquals(2, FabUtils.getMaxLayer(4))
        assertEquals(1, FabUtils.getMaxLayer(1))
    }
}
