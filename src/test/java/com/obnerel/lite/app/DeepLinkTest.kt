/*
 * Starts MainActivity from VIEW links on the site's domain and checks where the main web view
 * goes, together with CustomURLUtil's static rules. start checks that the manifest routes the link
 * to MainActivity, builds the activity with that intent and returns the activity with its main web
 * view. The login test first obtains a real token from the backend, so the activity's later
 * session check against the backend can accept it. lineLinkRules calls
 * CustomURLUtil.handleLineDeepLink directly on the live activity and reads the result from the web
 * view's last loaded URL.
 */
package com.obnerel.lite.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.utils.CustomURLUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** LINE links that start MainActivity, and CustomURLUtil's rules. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val base get() = TestHost.baseUrl
    /**
     * The links' host, which differs from TestHost.baseUrl; the app loads its pages from baseUrl
     * whatever host the link named.
     */
    private val site = "https://www.lobby.example"

    @Before fun setUp() = TestHost.reset()

    private fun start(link: String): Pair<MainActivity, WebView> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val app = RuntimeEnvironment.getApplication()
        // Limiting the intent to the app's own package means only the app's own intent filters can
        // answer, so this proves the link opens MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)?.activityInfo?.name)
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestHost.waitFor { true }
        return a to CommonWebView.getMainWebViewData()!!
    }

    /** The token the site issues for demo after its LINE login (here the stand-in's login). */
    private fun siteToken(): String {
        // A login POST to the backend, which causes a token to be issued for demo; the response
        // body is read only to complete the request.
        val c = URL("$base/cashmarket/api/public/portal-authenticate-simplify").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"login":"demo","password":"demo1234"}""".toByteArray()) }
        c.inputStream.use { it.readBytes() }
        // The token is read from the backend's record for demo after the POST, so it is one the
        // backend will accept.
        return TestHost.backend.member("demo", "token")
    }

    @Test fun lineLoginLinkLogsTheMemberIn() {
        val token = siteToken()
        val (a, wv) = start("$site/th-th/line-login?t=$token&username=demo")
        // The token and username from the link are turned into the site's login-success URL on
        // baseUrl.
        assertEquals("$base/external-login-success?t=$token&loginid=demo&isMobile=true&isHomePage=true", shadowOf(wv).lastLoadedUrl)
        assertTrue(a.getShouldClearHistory())
        assertEquals("demo", UserPref.read("USERNAME", null))
        // A LINE login stores "line" in place of a real password.
        assertEquals("line", UserPref.read("PASSWORD", null))
        // The stored token passes the session check the main screen makes on resume.
        TestHost.waitFor(2000) { UserPref.read("ACCESS_TOKEN", null) != token }
        assertEquals(token, UserPref.read("ACCESS_TOKEN", null))
    }

    @Test fun lineLinkRules() {
        // The deposit page's return link after an outside login reloads the site with a clean history.
        val (a, wv) = start("$site/en-my/myaccount/deposit?externalLogin=true")
        // The deposit return link loads the site root instead of the deposit page.
        assertEquals("$base/", shadowOf(wv).lastLoadedUrl)
        assertTrue(a.getShouldClearHistory())
        fun route(link: String, fromPage: Boolean = false): String? {
            // Blanking the web view first means a link that loads nothing leaves "about:blank" as
            // the result.
            wv.loadUrl("about:blank")
            CustomURLUtil.handleLineDeepLink(link, a, fromPage)
            TestHost.waitFor { true }
            return shadowOf(wv).lastLoadedUrl
        }
        // IS_UNDEFINED values count as no login: the site root is loaded and no token is stored.
        assertEquals("$base/", route("$site/line-login?t=IS_UNDEFINED&username=IS_UNDEFINED"))
        assertNull(UserPref.read("ACCESS_TOKEN", null))
        // A register link loads the URL given in its url parameter, query included.
        assertEquals("https://partner.example/register?a=1", route("$site/line-register?url=https://partner.example/register?a=1"))
        assertEquals("$base/", route("$site/line-register?url=IS_UNDEFINED"))
        // Linking an account reloads the root and confirms with a toast.
        assertEquals("$base/", route("$site/line-link"))
        assertEquals(a.getString(R.string.toast_success_link_line_account), ShadowToast.getTextOfLatestToast())
        // Any other link: followed when the page navigates to it, ignored as a start link.
        assertEquals("about:blank", route("$site/promotion"))
        assertEquals("$site/promotion", route("$site/promotion", true))
    }

    @Test fun extensionAndDomainRules() {
        assertEquals("png", CustomURLUtil.getExtension("/img/logo.png"))
        // A space in the path still leaves the text after the last dot as the extension.
        assertEquals("jpg", CustomURLUtil.getExtension("/img/my photo.jpg"))
        assertEquals(null, CustomURLUtil.getExtension("/myaccount/deposit"))
        assertEquals(null, CustomURLUtil.getExtension(null))
        assertEquals("lobby.example", CustomURLUtil.getDomainName("$site/en-my/home"))
        assertEquals("127.0.0.1", CustomURLUtil.getDomainName("$base/x"))
        // An unparsable URL gives the four-letter string "null", not a Kotlin null.
        assertEquals("null", CustomURLUtil.getDomainName("not a url"))
    }
}
