/*
 * Checks push handling. A Firebase message and a Pushy broadcast each post a single notification
 * whose tap starts MainActivity. The OneSignal app id follows the country and then the logged-in
 * member's currency, and Pushy registration depends on the config's pushyEnabled flag. applyConfig
 * reapplies the host's app.json with that flag replaced. tearDown switches the flag back to false
 * so later tests see the config as the file has it.
 */
package com.obnerel.lite.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.obnerel.lite.app.api.response.ConfigData
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.JSBridge
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.FirebaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.net.URL

/** Firebase and Pushy pushes show notifications that open the app; OneSignal and Pushy set-up. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's NotificationManager, which records each notification posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() = TestHost.reset()

    @After fun tearDown() = applyConfig(false)

    private fun applyConfig(pushy: Boolean) {
        // Fetched over HTTP from the test host and applied with the country code MY passed
        // explicitly.
        val body = URL("${TestHost.baseUrl}/public/html/app.json").readText().replace("\"pushyEnabled\": false", "\"pushyEnabled\": $pushy")
        AppConfig.applyConfig(Gson().fromJson(body, ConfigData::class.java), "MY")
    }

    private fun assertOpensApp(n: Notification, title: String, text: String) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT))
        // Fires the notification's PendingIntent; the main looper is idled so the resulting
        // activity start is recorded before the check.
        n.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun firebaseAndPushyPushesShowNotificationsThatOpenTheApp() {
        val fcm = Robolectric.buildService(FirebaseService::class.java).create().get()
        // A RemoteMessage built from a raw data bundle that carries a title and a body.
        fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Bonus"); putString("gcm.n.body", "Claim it today")
        }))
        assertOpensApp(notifications.allNotifications.single(), "Bonus", "Claim it today")

        // Cleared so that single() below sees only the Pushy notification.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Addressed to the app's own package, so only its receivers get the pushy.me broadcast.
        app.sendBroadcast(Intent("pushy.me").setPackage(app.packageName).putExtra("title", "Promo").putExtra("message", "New games"))
        shadowOf(Looper.getMainLooper()).idle()
        assertOpensApp(notifications.allNotifications.single(), "Promo", "New games")
    }

    @Test
    fun oneSignalFollowsCountryThenMemberCurrencyAndPushyRegistersTheMemberOnLogin() {
        val queued = mutableListOf<Runnable>() // background tasks, held back: Pushy's servers can't be reached here
        // Every AsyncTask execution lands in `queued` instead of running, so the list's size
        // counts the registrations started.
        ShadowPausedAsyncTask.overrideExecutor { queued.add(it) }
        // OneSignal waits for its server before keeping the app id; what it was given shows in its log.
        fun oneSignalGot(id: String) = ShadowLog.getLogsForTag("OneSignal").any { it.msg.startsWith("setAppId called with id: $id ") }
        SettingPref.write(SettingPref.COUNTRY, "ID")
        val main = TestHost.launchMain()
        // With country ID stored before launch, OneSignal is given the id configured for that
        // country.
        assertTrue("by country", oneSignalGot("00000000-0000-4000-8000-000000000002"))
        val bridge = shadowOf(CommonWebView.getMainWebViewData()!!).getJavascriptInterface("JSBridge") as JSBridge
        val login = """{"action":"login","data":{"username":"thaiuser","password":"thai5678","keepLoggedIn":false,"accessToken":"t","currency":"THB"}}"""
        // The page's login message through JSBridge carries currency THB, which switches OneSignal
        // to the id for that currency.
        bridge.postMessage(login)
        assertTrue("by currency", oneSignalGot("00000000-0000-4000-8000-000000000003"))
        // pushyEnabled is false in the applied config, so the login queued no background task.
        assertEquals("Pushy off in the config", 0, queued.size)
        UserPref.clearAll()
        SettingPref.write(SettingPref.COUNTRY, "KH")
        ShadowLog.clear()
        // With no member and country KH, initOneSignal finds no id and sets nothing up.
        main.initOneSignal()
        assertFalse("no id for the code: no set-up", ShadowLog.getLogsForTag("OneSignal").any { it.msg.startsWith("setAppId") })
        applyConfig(true)
        bridge.postMessage(login)
        // Turning pushyEnabled on and logging in again queues exactly one task.
        assertEquals("Pushy registration started", 1, queued.size)
    }
}
