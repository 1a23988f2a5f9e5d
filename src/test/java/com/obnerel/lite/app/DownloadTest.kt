/*
 * Feeds downloads to the download listener of the main web view or of the deposit dialog's web
 * view and checks what is saved, how, and what the user is told. An APK needs storage permission
 * first: the download's details are kept in CommonWebView's shared fields while permission is
 * asked, and the download goes to DownloadManager once permission is held. QR images come as data
 * URLs, http URLs or blob URLs. A blob is read by page script that calls the web view's "Android"
 * object, while a screenshot page is drawn from the view. tearDown clears the shared fields,
 * because they are static and outlive the activity.
 */
package com.obnerel.lite.app

import android.Manifest
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebView
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.JSBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Files the page hands to the main web view's download listener. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var main: MainActivity
    /**
     * Looked up on each use, so it is always the web view of the current activity.
     */
    private val web get() = main.findViewById<WebView>(R.id.webView)
    /**
     * The shadow records every request given to DownloadManager, so counts and requests can be
     * read back.
     */
    private val downloads get() = shadowOf(main.getSystemService(DownloadManager::class.java))

    @Before fun setUp() {
        TestHost.reset()
        main = TestHost.launchMain()
    }

    @After fun tearDown() {
        CommonWebView.downloadUrl = null
        CommonWebView.downloadUserAgent = null
        CommonWebView.downloadContentDisposition = null
        CommonWebView.downloadMimetype = null
    }

    /**
     * A small PNG as a base64 data URL, saved without any network call.
     */
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    /**
     * Looks at the latest dialog of any kind, which is taken to be the progress dialog.
     */
    private val progressShown get() = ShadowDialog.getLatestDialog().isShowing

    private fun download(url: String, mime: String = "image/png", view: WebView = web) {
        // Arguments go in the listener's order: URL, user agent, content disposition, MIME type
        // and a length of 10.
        shadowOf(view).downloadListener.onDownloadStart(url, "TestAgent", "attachment", mime, 10)
        // Advancing the looper clock by two seconds lets delayed work in the download path run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun grantStorage() = shadowOf(main.application)
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Test fun apkIsDownloadedOnceStoragePermissionIsHeld() {
        val apk = "${TestHost.baseUrl}/download/app.apk"
        download(apk, "application/vnd.android.package-archive")
        // Without storage permission the app asks for it, keeps the URL for a later retry and
        // sends nothing to DownloadManager.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertEquals(apk, CommonWebView.downloadUrl)
        assertEquals(0, downloads.requestCount)

        grantStorage()
        download(apk, "application/vnd.android.package-archive")
        // With permission held, the same download becomes exactly one DownloadManager request for
        // the APK URL.
        assertEquals(1, downloads.requestCount)
        assertEquals(apk, shadowOf(downloads.getRequest(0)).uri.toString())
        assertEquals(main.getString(R.string.download_apk_start), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun qrImagesAndScreenshots() {
        grantStorage()
        download(png)
        assertEquals(main.getString(R.string.download_qr_end), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // An http QR goes to DownloadManager with the site's session cookie, and the progress ends.
        val qr = "${TestHost.baseUrl}/qr/pay.png"
        // The cookie is set on baseUrl, the same host as the QR URL, so it is found for the
        // request below.
        CookieManager.getInstance().setCookie(TestHost.baseUrl, "session=s1")
        download(qr)
        // The progress dialog is closed once the request has been handed over.
        assertFalse(progressShown)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(qr, request.uri.toString())
        // The request title is the file name, the last segment of the URL path.
        assertEquals("pay.png", request.title.toString())
        // The user agent passed to the listener is forwarded as a request header.
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=s1" })

        download("blob:https://site.example/deposit/qr-1")
        // A blob cannot be fetched from outside the page, so the app evaluates script in the page
        // that names the blob.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("blob:https://site.example/deposit/qr-1"))
        // The script hands the blob's data URL to the web view's Android object, which saves it.
        ShadowAlertDialog.reset()
        (shadowOf(web).getJavascriptInterface("Android") as JSBridge).processBase64Data(png)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(main.getString(R.string.download_qr_end), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // A screenshot page (config download-screenshot-url) is drawn and saved; the minimum size
        // stands in for the rendered page, which Robolectric's web view does not lay out.
        web.minimumWidth = 40
        web.minimumHeight = 60
        ShadowAlertDialog.reset()
        download("blob:https://site.example/screenshot/1")
        assertEquals(main.getString(R.string.download_qr_end), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun progressEndsForTheDepositDialogsQrAndForAFailedSave() {
        grantStorage()
        // A token is set first, so fabOpenDialog opens the dialog.
        main.access.token = "t"
        main.fabOpenDialog(main.PAGE_DEPOSIT)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("tag") as FullscreenDialog
        // The dialog's web view has its own listener, and its http QR also goes to
        // DownloadManager.
        download("${TestHost.baseUrl}/qr/pay.png", view = dialog.requireView().findViewById(R.id.smallWebView))
        assertEquals(1, downloads.requestCount)
        assertFalse(progressShown)

        // The media store refuses the new image: the progress ends and the failure is told.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        download(png)
        // The progress dialog is closed on failure as well as on success.
        assertFalse(progressShown)
        assertEquals(main.getString(R.string.toast_unable_download), ShadowToast.getTextOfLatestToast())
    }
}
