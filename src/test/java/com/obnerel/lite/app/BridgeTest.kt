/*
 * Drives the main web view's JSBridge as a page would: each test posts JSON messages through
 * postMessage, or calls closeWindow, and then checks what the app recorded. The checks cover
 * UserPref and SettingPref, the web view's user agent, dialogs, toasts and started activities.
 * setUp resets TestHost and launches MainActivity before it takes the bridge from the web view, so
 * each test talks to a freshly started activity. Login state runs through most tests: login writes
 * the credentials and marks the user agent, and logout or an expired session removes them
 * according to the biometric and keep-logged-in settings.
 */
package com.obnerel.lite.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.webkit.WebView
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.JSBridge
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The page's calls through the main web view's JSBridge interface. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var a: MainActivity
    private lateinit var wv: WebView
    private lateinit var bridge: JSBridge
    /**
     * Captured when the test instance is created, before any languageChanged message runs, so
     * tearDown can put it back.
     */
    private val locale = Locale.getDefault()

    @Before fun setUp() {
        TestHost.reset()
        a = TestHost.launchMain()
        wv = CommonWebView.getMainWebViewData()!!
        // The bridge is the object the web view registered under the name "JSBridge", so calls
        // here take the same path as calls from page script.
        bridge = shadowOf(wv).getJavascriptInterface("JSBridge") as JSBridge
    }
    /**
     * Restores the default Locale after every test, so a language change made in one test does not
     * carry into the next.
     */
    @After fun tearDown() = Locale.setDefault(locale)

    /**
     * Builds the message as {"action":...,"data":...} and appends extra inside the outer object;
     * for example, extra ,"url":"u" gives {"action":"a","data":{},"url":"u"}. The data argument
     * must already be valid JSON.
     */
    private fun post(action: String, data: String, extra: String = "") {
        bridge.postMessage("""{"action":"$action","data":$data$extra}""")
        // The condition is already true, so this call waits for no particular state; only the
        // processing waitFor does before it checks the condition runs.
        TestHost.waitFor { true }
    }
    /**
     * keepLoggedIn is false here, which is why a later sessionExpired clears the token instead of
     * logging in again.
     */
    private fun login() = post("login", """{"username":"demo","password":"demo1234","keepLoggedIn":false,"accessToken":"T1","currency":"MYR"}""")
    /**
     * Both the activity and the application get the same biometric answer, so the result does not
     * depend on which context the app queries.
     */
    private fun bio(on: Boolean) = listOf(a, a.application).forEach {
        Shadow.extract<ShadowBiometricManager>(it.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)
    }
    /**
     * Read anew on each use, so every assertion sees the user agent as it stands after the last
     * message.
     */
    private val agent get() = wv.settings.userAgentString

    @Test fun loginStoresMemberAndLogoutForgetsIt() {
        SettingPref.write(SettingPref.AFFILIATE_ID, "A7")
        bio(false)
        login()
        assertEquals("demo", UserPref.read("USERNAME", null))
        assertEquals("demo1234", UserPref.read("PASSWORD", null))
        assertEquals("T1", UserPref.read("ACCESS_TOKEN", null))
        assertEquals("MYR", UserPref.read("MEMBER_CURRENCY", null))
        assertEquals(false, UserPref.read("KEEP_LOGGED_IN", true))
        // Login removes the affiliate ID that was written before it.
        assertNull(SettingPref.read(SettingPref.AFFILIATE_ID, null))
        assertTrue(agent.endsWith(";HasLoginData"))
        // A successful login asks for the web view history to be cleared.
        assertTrue(a.getShouldClearHistory())
        // With biometrics unavailable, login offers no biometric dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        post("logout", "{}")
        assertNull(UserPref.read("USERNAME", null))
        // Logout clears the in-memory token as well as the stored prefs.
        assertNull(a.access.token)
        assertFalse(agent.contains("HasLoginData"))
        // A login message without a currency still completes.
        post("login", """{"username":"demo","password":"demo1234","keepLoggedIn":false,"accessToken":"T3"}""")
        assertEquals("T3", a.access.token)
        assertTrue(agent.endsWith(";HasLoginData"))
    }

    /**
     * Once biometric login is accepted, logout and expiry drop only the token and keep the
     * username for a later quick login.
     */
    @Test fun biometricMemberIsOfferedBioLoginAndKeepsCredentialsOnLogoutAndExpiry() {
        bio(true)
        login()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.biometric_title), shadowOf(offer).title)
        // Accepting the offer is what stores BIOMETRIC as true.
        offer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { true }
        assertEquals(true, UserPref.read("BIOMETRIC", false))
        post("logout", "{}")
        assertNull(UserPref.read("ACCESS_TOKEN", null))
        assertEquals("demo", UserPref.read("USERNAME", null))
        // After logout the user agent still carries both markers, which lets the page show its
        // quick-login option.
        assertTrue(agent.endsWith(";HasLoginData;TouchID"))
        // The page's quick-login button asks for the device's own check.
        bio(false)
        // With biometrics now off and the device secured, bioAuth falls back to the system's
        // confirm-device-credential screen.
        shadowOf(a.application.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        post("bioAuth", "{}")
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, shadowOf(a).nextStartedActivity.action)
        // A token is written first, so the expiry below has a token to remove.
        UserPref.write("ACCESS_TOKEN", "T2")
        // This member was not kept logged in, so expiry clears the token and shows a toast instead
        // of logging in again.
        post("sessionExpired", "{}")
        assertNull(UserPref.read("ACCESS_TOKEN", null))
        assertEquals("demo", UserPref.read("USERNAME", null))
        assertEquals(a.getString(R.string.toast_session_expired), ShadowToast.getTextOfLatestToast())
    }

    /**
     * With USERNAME, PASSWORD and KEEP_LOGGED_IN stored, sessionExpired logs in with those
     * credentials and loads the site's login-success page.
     */
    @Test fun expiredSessionLogsInAgainWhenKeptLoggedIn() {
        UserPref.write("USERNAME", "demo"); UserPref.write("PASSWORD", "demo1234"); UserPref.write("KEEP_LOGGED_IN", true)
        post("sessionExpired", "{}")
        assertEquals(a.getString(R.string.toast_auto_login_in_progress), ShadowToast.getTextOfLatestToast())
        // waitFor returns whether the condition became true, so this fails if the login page never
        // loads.
        assertTrue(TestHost.waitFor { shadowOf(wv).lastLoadedUrl.contains("external-login-success") })
        val token = TestHost.backend.member("demo", "token")
        // The URL carries the token the backend issued for demo, with loginid=demo and the two
        // mobile flags.
        assertEquals("${TestHost.baseUrl}/external-login-success?t=$token&loginid=demo&isMobile=true&isHomePage=true", shadowOf(wv).lastLoadedUrl)
        assertEquals(token, UserPref.read("ACCESS_TOKEN", null))
    }

    @Test fun pageStateLanguageShareSettingsAndClose() {
        post("toggleMenuCategory", """{"menu":"S"}""")
        // The string "null" does not replace the current category, so "S" remains selected.
        post("toggleMenuCategory", """{"menu":"null"}""")
        assertEquals("S", a.selectedCategory)
        post("liveChatVisibilityChanged", """{"visibility":"maximized"}""")
        assertTrue(a.isLiveChatWidgetPopUp)
        post("liveChatVisibilityChanged", """{"visibility":"minimized"}""")
        assertFalse(a.isLiveChatWidgetPopUp)
        // The availability message carries the chat URL beside data, which is why the extra
        // argument is used.
        post("liveChatAvailabilityChanged", """{"state":{"availability":"online"}}""", ""","url":"https://chat.example/c"""")
        // While chat is online, the app tells the page's chat widget to maximize.
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("\"maximize\""))
        post("liveChatAvailabilityChanged", """{"state":{"availability":"offline"}}""", ""","url":"https://chat.example/c"""")
        // While chat is offline, the chat URL is opened in an outside activity instead.
        assertEquals(Uri.parse("https://chat.example/c"), shadowOf(a).nextStartedActivity.data)

        post("languageChanged", """{"langKey":"th-th"}""")
        // Switching to th-th does not ask for the history to be cleared, while the en-my switch
        // below does.
        assertFalse(a.getShouldClearHistory())
        assertEquals("th-th", SettingPref.read(SettingPref.CURRENT_LANGUAGE, null))
        // The app's resource configuration follows the language part of the key: th-th gives th,
        // en-my gives en.
        assertEquals("th", a.resources.configuration.locales[0].language)
        post("languageChanged", """{"langKey":"en-my"}""")
        assertTrue(a.getShouldClearHistory())
        assertEquals("en", a.resources.configuration.locales[0].language)

        post("shareContent", """{"msg":"Join me"}""")
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT))
        post("openSetting", "{}")
        assertEquals(SettingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // The mode is set by hand first, so the assertion below shows that closeWindow("main")
        // resets it.
        WebViewMode.setWebViewMode(WebViewMode.OTHER_MODE)
        bridge.closeWindow("main")
        TestHost.waitFor { true }
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.getWebViewMode())
    }
}
