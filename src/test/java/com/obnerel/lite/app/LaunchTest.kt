/*
 * Runs the app's start-up path under Robolectric against the test host. The splash screen fetches
 * app.json, applies it to AppConfig and SettingPref, and hands over to the main screen. The tests
 * also cover forced updates, config-fetch errors, keep-logged-in launches, the web-view
 * cache-reset rule, and keeping the current page across pause and resume. Each test starts from
 * TestHost.reset(). tearDown resets again and restores the AppConfig statics a test may set,
 * because those statics outlive a single activity. Conditions that depend on the fetched config or
 * on login are checked through TestHost.waitFor rather than directly.
 */
package com.obnerel.lite.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.utils.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A getter, so each use reads TestHost.baseUrl as it stands at that moment rather than when
     * the test class was built.
     */
    private val base get() = TestHost.baseUrl
    /**
     * The URL most recently handed to loadUrl on the shared main web view, as recorded by its
     * Robolectric shadow.
     */
    private fun mainUrl() = shadowOf(CommonWebView.getMainWebViewData()).lastLoadedUrl
    /**
     * The latest dialog, but only while it is still on screen, so a dialog dismissed earlier
     * counts as no alert.
     */
    private fun shownAlert() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    /**
     * Rewrites the host's app.json in place by plain text replacement. The check fails the test if
     * the result lacks `to`, so a `from` that matches nothing (for example after a spacing change
     * in the file) stops the test instead of silently leaving the config as it was.
     */
    private fun editConfig(from: String, to: String) {
        val f = TestHost.dataDir.resolve("app.json")
        Files.writeString(f, Files.readString(f).replace(from, to).also { check(it.contains(to)) })
    }
    /**
     * Current time in whole seconds as an Int, the unit the cache timestamps use here; for example
     * 1,700,000,123,456 ms becomes 1,700,000,123.
     */
    private fun now() = (System.currentTimeMillis() / 1000).toInt()

    @Before fun setUp() = TestHost.reset()

    @After fun tearDown() {
        TestHost.reset()
        // AppConfig keeps these in static fields that survive from one test to the next in the
        // same JVM, so they are put back by hand; minAppVersion returns to null.
        AppConfig.resetCacheTimestamp = 0
        AppConfig.resetCacheInterval = 0
        AppConfig.minAppVersion = null
    }

    /**
     * launchMain runs the whole splash-to-main path. The checks then cover what the config
     * produced: a game URL on the host, the minimum version, a country stored in SettingPref, and
     * the main page at the default en-my path.
     */
    @Test fun launchAppliesConfigAndOpensMainScreen() {
        TestHost.launchMain()
        assertEquals("$base/game_launcher", AppConfig.gameUrl)
        assertEquals("1.0.0", AppConfig.minAppVersion)
        assertTrue(SettingPref.read(SettingPref.COUNTRY, null) != null)
        // The first page load may land after launchMain returns, hence the wait instead of a
        // direct comparison.
        assertTrue(TestHost.waitFor { mainUrl() == "$base/en-my" })
    }

    @Test fun olderAppIsForcedToUpdate() {
        // Raising the Android minimum from 1.0.0 to 2.0.0 makes the running build count as
        // outdated, so the splash screen must demand an update before going on.
        editConfig("\"min-version-platform\": {\"android\": \"1.0.0\"", "\"min-version-platform\": {\"android\": \"2.0.0\"")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(TestHost.waitFor { shownAlert() != null })
        val alert = shownAlert()!!
        assertEquals(splash.getString(R.string.download_request_title), shadowOf(alert).title)
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).visibility) // no "later"
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted to the main thread before the enqueued download request
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(splash.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("$base/download/app.apk", shadowOf(request).uri.toString())
        // The update path keeps the user on the splash screen: no other activity is started.
        assertNull(shadowOf(splash).nextStartedActivity)
        // Another download finishing first offers no install; the APK's own completion does. FileProvider
        // caches its roots per authority; each Robolectric test has another files dir.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // 5 is an id the app never enqueued and must bring no prompt; 0 is the id read through
        // getRequest(0) above, the APK download itself.
        for (id in listOf(5L, 0L)) {
            // Checked before each broadcast: the first pass shows nothing was up before any
            // completion, and the second shows that id 5 raised nothing.
            assertNull(shownAlert())
            splash.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(splash.getString(R.string.install_request_title), shadowOf(shownAlert()).title)
    }

    @Test fun configErrorShowsTryAgainThatFetchesAgain() {
        val config = TestHost.dataDir.resolve("app.json")
        // Hiding app.json makes the config fetch fail. Putting it back before the positive button
        // is tapped shows that the retry fetches again rather than reusing the failed result.
        Files.move(config, TestHost.dataDir.resolve("app.json.off"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(TestHost.waitFor { shownAlert() != null })
        val alert = shownAlert()!!
        assertEquals(splash.getString(R.string.alert_error), shadowOf(alert).title)
        Files.move(TestHost.dataDir.resolve("app.json.off"), config)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // nextStartedActivity consumes the recorded intent, so it is kept in `next` inside the
        // wait instead of being read a second time.
        assertTrue(TestHost.waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null })
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test fun keepLoggedInLaunchOpensMainPageLoggedIn() {
        UserPref.write(UserPref.USERNAME, "demo")
        UserPref.write(UserPref.PASSWORD, "demo1234")
        UserPref.write(UserPref.KEEP_LOGGED_IN, true)
        TestHost.launchMain()
        // The token the test backend holds for member demo after the launch login. It must be both
        // stored in UserPref and embedded in the first page URL.
        val token = TestHost.backend.member("demo", "token")!!
        assertEquals(token, UserPref.read(UserPref.ACCESS_TOKEN, null))
        assertTrue(TestHost.waitFor {
            mainUrl() == "$base/external-login-success?t=$token&loginid=demo&isMobile=true&isHomePage=true"
        })
    }

    @Test fun configuredCacheResetClearsWebViewCacheAtStart() {
        // On a fresh state the stored clear time reads as 0, which is below 100, so launch clears
        // the cache once and stores the current time.
        editConfig("\"resetCacheTimestamp\": 0", "\"resetCacheTimestamp\": 100")
        TestHost.launchMain()
        assertTrue(shadowOf(CommonWebView.getMainWebViewData()).wasClearCacheCalled())
        // The stored clear time must be the launch moment, within 5 seconds of now.
        assertTrue(now() - SettingPref.read(SettingPref.CLEAR_CACHE_TIMESTAMP, 0)!! <= 5)
    }

    @Test fun cacheResetRule() {
        // (resetCacheTimestamp, resetCacheInterval, stored CLEAR_CACHE_TIMESTAMP) -> cleared?
        val t = now()
        // Reading the expected results: a clear happens when the reset timestamp is newer than the
        // stored clear time, or when a non-zero interval has run out. For example, (0, 600, t-700)
        // gives 700 ≥ 600, so it clears; (0, 600, t-100) gives 100 < 600, so it does not.
        listOf(
            Triple(0, 0, 0) to false,              // rule off
            Triple(t + 100, 100000, t - 10) to true, // a newer reset timestamp
            Triple(100, 100000, t - 10) to false,   // reset timestamp already done, interval not over
            Triple(0, 600, t - 700) to true,        // interval over
            Triple(0, 600, t - 100) to false,       // interval not over
        ).forEach { (case, cleared) ->
            AppConfig.resetCacheTimestamp = case.first
            AppConfig.resetCacheInterval = case.second
            SettingPref.write(SettingPref.CLEAR_CACHE_TIMESTAMP, case.third)
            // Only create() runs. Each pass builds a new MainActivity, and the checks read the
            // main web view as CommonWebView holds it after that create().
            Robolectric.buildActivity(MainActivity::class.java).create()
            assertEquals("$case", cleared, shadowOf(CommonWebView.getMainWebViewData()).wasClearCacheCalled())
            // A clear also shows as the stored time moving away from the seeded value; no clear
            // leaves that value untouched.
            assertEquals("$case", cleared, SettingPref.read(SettingPref.CLEAR_CACHE_TIMESTAMP, 0) != case.third)
        }
    }

    @Test fun pageKeptAcrossPauseAndResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        CommonWebView.getMainWebViewData()!!.loadUrl("$base/promotion")
        controller.pause()
        // Pausing writes the current URL to SettingPref, and resuming leaves that same page
        // loaded.
        assertEquals("$base/promotion", SettingPref.read(SettingPref.CURRENT_WEB_URL, null))
        controller.resume()
        assertEquals("$base/promotion", mainUrl())
        // A new screen whose web view has no page yet reloads the kept one when resumed.
        Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        assertEquals("$base/promotion", mainUrl())
    }

    @Test fun restartOfferedAfterUnknownSourcesScreenWhenNoPageLoaded() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Returning from that screen while the web view has no page prompts a restart. Once a page
        // has been loaded, the same result shows nothing.
        shadowOf(main).callOnActivityResult(1234, android.app.Activity.RESULT_OK, null)
        assertEquals(main.getString(R.string.app_restart), shadowOf(shownAlert()).message) // its OK exits the JVM: not clicked
        // Clears the recorded dialogs so shownAlert below sees only what the second result raises.
        ShadowAlertDialog.reset()
        CommonWebView.getMainWebViewData()!!.loadUrl("$base/promotion")
        shadowOf(main).callOnActivityResult(1234, android.app.Activity.RESULT_OK, null)
        assertNull(shownAlert())
    }
}
