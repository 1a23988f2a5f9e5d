/*
 * Robolectric tests of SettingActivity's list. Each row is found by adapter position after a
 * forced layout, clicked, and its effect read back from shadows, preferences and the backend. The
 * first test reaches the screen through JSBridge's openSetting message, with a logged-in user and
 * a secured device, and gets six rows with biometrics first. The second starts the screen directly
 * with biometrics unavailable, so every row moves up one position. Shared helpers check the
 * privacy, notification and button rows wherever they land, and tearDown restores the configured
 * version and demo's biometric flag.
 */
package com.obnerel.lite.app

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obnerel.lite.app.api.response.ConfigData
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.components.NotificationService
import com.obnerel.lite.app.models.JSBridge
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.PostBiometricStatus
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The settings screen, and SettingAdapter's dispatch by position in both list shapes. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val pkg = "com.superportalapp.lite.srw"
    /**
     * Launcher aliases toggled by the privacy row; checkPrivacyRow expects exactly one of the two
     * enabled after each toggle.
     */
    private val privacyAlias = ComponentName(pkg, "com.obnerel.lite.app.SplashActivityPrivacy")
    private val normalAlias = ComponentName(pkg, "com.obnerel.lite.app.SplashActivityNormal")

    @Before fun setUp() = TestHost.reset()

    @After fun tearDown() {
        // Restoring latest version 1.0.0 makes the check-update row report the app as current
        // again, after the first test raised it to 1.0.1.
        applyConfig("1.0.0")
        // The stand-in keeps member state for the whole run: give demo its data file's flag back.
        if (TestHost.backend.member("demo", "bioEnabled") != "false") {
            PostBiometricStatus.postStatus("false", TestHost.backend.member("demo", "token")!!)
            TestHost.waitFor { TestHost.backend.member("demo", "bioEnabled") == "false" }
        }
    }

    private fun applyConfig(latest: String) {
        // The regex keeps the prefix as $1 and replaces the version up to its closing quote, e.g.
        // "latest-version-platform": {"android": "1.0.0" with latest "1.0.1" ends in "1.0.1"; the
        // result is applied for country "MY".
        val body = URL("${TestHost.baseUrl}/public/html/app.json").readText()
            .replace(Regex("(\"latest-version-platform\"\\s*:\\s*\\{\\s*\"android\"\\s*:\\s*\")[^\"]*"), "$1$latest")
        AppConfig.applyConfig(Gson().fromJson(body, ConfigData::class.java), "MY")
    }

    /**
     * Runs queued main-looper tasks, so click handlers, dialogs and toasts have finished before
     * anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun row(s: SettingActivity, i: Int): View {
        val list = s.findViewById<RecyclerView>(R.id.settingList)
        // Measuring and laying out the list at 480 by 2000 px binds view holders, without which
        // findViewHolderForAdapterPosition has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun labels(s: SettingActivity) = (0 until s.findViewById<RecyclerView>(R.id.settingList).adapter!!.itemCount)
        .map { row(s, it).findViewById<TextView>(R.id.item_name).text.toString() }

    private fun toggle(s: SettingActivity, i: Int) { row(s, i).findViewById<Switch>(R.id.toggle_button).performClick(); idle() }

    /** Clicks a button row; returns the confirmation shown, after answering it [yes] or no. */
    private fun press(s: SettingActivity, i: Int, yes: Boolean? = null): AlertDialog? {
        // Cleared first, so a dialog left from an earlier press is not taken for this one.
        ShadowAlertDialog.reset()
        row(s, i).findViewById<View>(R.id.linearButton).performClick(); idle()
        // Null when the click showed no dialog, as for check-update when the app is current.
        val d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return null
        if (yes != null) { d.getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick(); idle() }
        return d
    }

    private fun enabled(c: ComponentName) = app.packageManager.getComponentEnabledSetting(c)

    /**
     * Assumes the row starts off: the first toggle turns on the privacy alias, the second turns it
     * off again.
     */
    private fun checkPrivacyRow(s: SettingActivity, i: Int) {
        toggle(s, i)
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(privacyAlias))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled(normalAlias))
        toggle(s, i)
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled(privacyAlias))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(normalAlias))
    }

    private fun checkNotificationRow(s: SettingActivity, i: Int) {
        toggle(s, i)
        // nextStartedService and nextStoppedService consume the recorded intents, so each read
        // sees only this row's toggle.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(true, SettingPref.read("NOTIFICATION_WIDGET", false))
        toggle(s, i)
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * The first two rows confirm before acting and are answered no here; the third, with the app
     * current, shows only a toast.
     */
    private fun checkButtonRows(s: SettingActivity, first: Int) {
        assertEquals(app.getString(R.string.clear_cache_title), shadowOf(press(s, first, yes = false)).title)
        assertEquals(app.getString(R.string.clear_data_title), shadowOf(press(s, first + 1, yes = false)).title)
        ShadowToast.reset()
        assertNull(press(s, first + 2))
        assertEquals(app.getString(R.string.toast_latest_version), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsFromTheBridgeSwitchAliasesPostBiometricsRunTheWidgetAndConfirmClearing() {
        UserPref.write(UserPref.USERNAME, "demo")
        UserPref.write(UserPref.PASSWORD, "demo1234")
        UserPref.write(UserPref.KEEP_LOGGED_IN, true)
        // Keep-logged-in credentials let the launch log in, so the next line finds demo's token
        // stored.
        val main = TestHost.launchMain()
        assertEquals(TestHost.backend.member("demo", "token"), UserPref.read(UserPref.ACCESS_TOKEN, null))
        // A secured device, together with the login, is what gives the list its leading biometric
        // row.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val web = CommonWebView.getMainWebViewData()!!
        (shadowOf(web).getJavascriptInterface("JSBridge") as JSBridge).postMessage("""{"action":"openSetting","data":{}}""")
        // The activity is built from the intent MainActivity started for the bridge message.
        val s = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(listOf(R.string.setting_biometric, R.string.setting_privacy, R.string.setting_notification,
            R.string.setting_clear_cache, R.string.setting_clear_data, R.string.setting_check_update).map { app.getString(it) }, labels(s))

        toggle(s, 0)
        assertEquals(true, UserPref.read(UserPref.BIOMETRIC, false))
        // Each toggle writes the BIOMETRIC preference and posts it, turning demo's bioEnabled into
        // "1" and then "0".
        assertTrue(TestHost.waitFor { TestHost.backend.member("demo", "bioEnabled") == "1" })
        toggle(s, 0)
        assertEquals(false, UserPref.read(UserPref.BIOMETRIC, true))
        assertTrue(TestHost.waitFor { TestHost.backend.member("demo", "bioEnabled") == "0" })
        checkPrivacyRow(s, 1)
        checkNotificationRow(s, 2)

        press(s, 3, yes = false)
        assertFalse("confirm first", shadowOf(web).wasClearCacheCalled())
        // Only the positive answer clears the web view's cache.
        press(s, 3, yes = true)
        assertTrue(shadowOf(web).wasClearCacheCalled())
        press(s, 4, yes = false)
        assertEquals("confirm first", TestHost.backend.member("demo", "token"), UserPref.read(UserPref.ACCESS_TOKEN, null))
        // The dialog pressed yes on keeps the clear-data title, and the token is gone afterwards.
        assertEquals(app.getString(R.string.clear_data_title), shadowOf(press(s, 4, yes = true)).title)
        assertNull(UserPref.read(UserPref.ACCESS_TOKEN, null))

        assertNull(press(s, 5))
        assertEquals(app.getString(R.string.toast_latest_version), ShadowToast.getTextOfLatestToast())
        applyConfig("1.0.1")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With a newer configured version and both storage permissions granted, confirming
        // enqueues the download; the request URL is checked below.
        assertEquals(app.getString(R.string.download_request_title), shadowOf(press(s, 5, yes = true)).title)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals("${TestHost.baseUrl}/download/app.apk", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun withoutTheBiometricRowEachPositionStillDoesItsRowsJob() {
        applyConfig("1.0.0") // as the splash leaves it
        // Two rounds: logged out, and logged in with a token but no biometrics or passcode; both
        // give the five-row list.
        for (token in listOf(null, "a-token")) { // logged out; logged in without biometrics or passcode
            TestHost.reset()
            token?.let { UserPref.write(UserPref.ACCESS_TOKEN, it) }
            Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
            val s = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
            assertEquals(listOf(R.string.setting_privacy, R.string.setting_notification, R.string.setting_clear_cache,
                R.string.setting_clear_data, R.string.setting_check_update).map { app.getString(it) }, labels(s))
            checkPrivacyRow(s, 0)
            checkNotificationRow(s, 1)
            checkButtonRows(s, 2)
            // The privacy row's holder recycled for the (stored on) notification row leaves privacy off.
            SettingPref.write("NOTIFICATION_WIDGET", true)
            val list = s.findViewById<RecyclerView>(R.id.settingList)
            // Binds position 1, the notification row with the widget stored on, into the holder of
            // position 0; the privacy alias must stay disabled.
            list.adapter!!.bindViewHolder(list.findViewHolderForAdapterPosition(0)!!, 1)
            assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled(privacyAlias))
        }
    }
}
