package com.obnerel.lite.app

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import com.google.gson.Gson
import com.obnerel.lite.app.api.response.ConfigData
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.utils.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.URL

/** The optional update on Wi-Fi, from the page-finished callback to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Before fun setUp() {
        TestHost.reset()
        // FileProvider caches its roots per authority; each Robolectric test has another files dir.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun tearDown() = applyConfig("1.0.0")

    /** The stand-in's config body with another latest Android version, applied as the splash does. */
    private fun applyConfig(latest: String) {
        val body = URL("${TestHost.baseUrl}/public/html/app.json").readText()
            .replace(Regex("(\"latest-version-platform\"\\s*:\\s*\\{\\s*\"android\"\\s*:\\s*\")[^\"]*"), "$1$latest")
        AppConfig.applyConfig(Gson().fromJson(body, ConfigData::class.java), "MY")
    }

    private fun setWifi(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (on) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The platform's page-finished callback on the main web view. */
    private fun pageFinished() {
        val web = CommonWebView.getMainWebViewData()!!
        shadowOf(web).webViewClient.onPageFinished(web, TestHost.baseUrl + "/en-my")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pages finish until a dialog shows: the install prompt is a coin flip per page. */
    private fun pageFinishedUntilDialog(): android.app.AlertDialog? {
        repeat(60) {
            pageFinished()
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { return it }
        }
        return null
    }

    /** DownloadManager's part: download [id] ends with [status] and its completion is announced. */
    private fun announce(id: Long, status: Int) {
        downloads.getRequest(id)?.let { shadowOf(it).status = status }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** DownloadManager's part: fetch the latest request's URI into its destination and announce success. */
    private fun completeDownload() {
        val id = (0L..9L).last { downloads.getRequest(it) != null }
        val req = shadowOf(downloads.getRequest(id))
        File(req.destination.path!!).writeBytes(URL(req.uri.toString()).readBytes())
        announce(id, DownloadManager.STATUS_SUCCESSFUL)
    }

    @Test
    fun newerVersionOnWifiDownloadsInBackgroundThenOffersInstall() {
        TestHost.launchMain()
        setWifi(true)
        applyConfig("1.0.1")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        pageFinished()
        assertNull("no prompt before the download", ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, downloads.requestCount)
        val req = shadowOf(downloads.getRequest(0))
        assertEquals("${TestHost.baseUrl}/download/app.apk", req.uri.toString())
        // Another download's completion, then this one failing: nothing is marked, the next page fetches it again.
        announce(7, DownloadManager.STATUS_SUCCESSFUL)
        announce(0, DownloadManager.STATUS_FAILED)
        assertNull(SettingPref.read("DOWNLOADED_APK_VERSION", null))
        pageFinished()
        completeDownload()
        assertEquals("1.0.1", SettingPref.read("DOWNLOADED_APK_VERSION", null))

        val prompt = pageFinishedUntilDialog()
        assertNotNull("install prompt", prompt)
        assertEquals(2, downloads.requestCount)
        assertEquals(app.getString(R.string.install_request_title), shadowOf(prompt).title)
        prompt!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content://com.superportalapp.lite.srw.provider/downloads/srw.apk", install.dataString)
        assertEquals(false, SettingPref.read("OPTIONAL_APK_DOWNLOAD", true))
    }

    @Test
    fun optionalUpdateNeedsWifiAndANewerVersionAndAsksForUnknownSourcesFirst() {
        val main = TestHost.launchMain()
        applyConfig("1.0.1")
        setWifi(false)
        pageFinished()
        assertEquals("not on Wi-Fi", 0, downloads.requestCount)
        setWifi(true)
        applyConfig("1.0.0")
        pageFinished()
        assertEquals("already the latest", 0, downloads.requestCount)

        applyConfig("1.0.1")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        pageFinished()
        completeDownload()
        val ask = pageFinishedUntilDialog()!!
        assertEquals(app.getString(R.string.unknown_permission_request), shadowOf(ask).message)
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.intent.action)
        assertEquals(1, downloads.requestCount)
    }
}
