/*
 * Robolectric tests of how MainActivity and UserAuth.loginUser handle a stored session. Each test
 * writes credentials, a login flag or a token into UserPref, starts or reuses MainActivity, then
 * checks the stored token, the cleared preferences and the URL last loaded into the main web view.
 * TestHost is reset before and after each test, and results that arrive later are read through
 * TestHost.waitFor, whose result is asserted true.
 */
package com.obnerel.lite.app

import com.obnerel.lite.app.api.UserAuth
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.UserPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val base get() = TestHost.baseUrl
    /**
     * Robolectric's shadow records the URL of the last loadUrl call on the main web view.
     */
    private fun mainUrl() = shadowOf(CommonWebView.getMainWebViewData()).lastLoadedUrl
    /**
     * Page expected after a login, e.g. for demo: $base/external-login-success?t=<demo's
     * token>&loginid=demo&isMobile=true&isHomePage=true.
     */
    private fun loggedInUrl(user: String) =
        "$base/external-login-success?t=${TestHost.backend.member(user, "token")}&loginid=$user&isMobile=true&isHomePage=true"
    /**
     * A null argument writes nothing; flag is a UserPref key written as true, such as
     * KEEP_LOGGED_IN or BIOMETRIC.
     */
    private fun store(user: String?, password: String?, flag: String?, token: String? = null) {
        user?.let { UserPref.write(UserPref.USERNAME, it) }
        password?.let { UserPref.write(UserPref.PASSWORD, it) }
        flag?.let { UserPref.write(it, true) }
        token?.let { UserPref.write(UserPref.ACCESS_TOKEN, it) }
    }
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before fun setUp() = TestHost.reset()
    @After fun tearDown() = TestHost.reset()

    @Test fun rejectedStoredTokenIsRenewedFromStoredCredentials() {
        // Each flag that keeps the login gets its own run after a reset, and the flag name is the
        // failure message.
        listOf(Triple("demo", "demo1234", UserPref.KEEP_LOGGED_IN), Triple("thaiuser", "thai5678", UserPref.BIOMETRIC))
            .forEach { (user, password, flag) ->
                TestHost.reset()
                store(user, password, flag, token = "expired")
                startMain() // onResume checks the stored token
                assertTrue(flag, TestHost.waitFor { UserPref.read(UserPref.ACCESS_TOKEN, null) == TestHost.backend.member(user, "token") })
                assertTrue(flag, TestHost.waitFor { mainUrl() == loggedInUrl(user) })
            }
    }

    @Test fun rejectedStoredTokenWithoutKeptLoginLogsOutAndReloads() {
        store("demo", "demo1234", null, token = "expired")
        val main = startMain()
        // With no flag, the rejected token is dropped along with the username, and the page goes
        // back to the site root with its history marked to be cleared.
        assertTrue(TestHost.waitFor { UserPref.read(UserPref.ACCESS_TOKEN, null) == null })
        assertNull(UserPref.read(UserPref.USERNAME, null))
        assertTrue(TestHost.waitFor { main.getShouldClearHistory() })
        assertEquals("$base/", mainUrl())
    }

    @Test fun loginUserOnMainScreenBranches() {
        val main = startMain()
        // Stored credentials without a kept login: a rejected login leaves the page and stores nothing.
        CommonWebView.getMainWebViewData()!!.loadUrl("$base/promotion")
        store("demo", "wrong", null)
        UserAuth.loginUser(main)
        // The latest dialog is taken as the one loginUser opened; once it is hidden, the rejected
        // login has finished.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(TestHost.waitFor { !progress.isShowing })
        assertEquals("$base/promotion", mainUrl())
        assertNull(UserPref.read(UserPref.ACCESS_TOKEN, null))
        // ... an accepted one stores the token and opens the page logged in.
        store("demo", "demo1234", null)
        UserAuth.loginUser(main)
        assertTrue(TestHost.waitFor { UserPref.read(UserPref.ACCESS_TOKEN, null) == TestHost.backend.member("demo", "token") })
        assertTrue(TestHost.waitFor { mainUrl() == loggedInUrl("demo") })
        // No stored credentials: everything is cleared and the page reloaded logged out.
        UserPref.clearAll()
        // A password without a username counts as no stored credentials; the assertion below is
        // made without waiting, so loginUser clears the preferences before returning.
        UserPref.write(UserPref.PASSWORD, "demo1234")
        // Reset here, so a true read afterwards can only come from this call.
        main.setShouldClearHistory(false)
        UserAuth.loginUser(main)
        assertFalse(UserPref.contain(UserPref.PASSWORD)!!)
        assertTrue(TestHost.waitFor { main.getShouldClearHistory() })
        assertEquals("$base/", mainUrl())
    }
}
