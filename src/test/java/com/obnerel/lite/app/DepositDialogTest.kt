/*
 * Opens the full-screen deposit and transfer dialog the way the game menu does and checks the
 * dialog's own web view. open calls fabOpenDialog, runs the main looper so the fragment is
 * committed, and finds it by the tag "tag". The dialog web view has its own JSBridge: its messages
 * act on the main activity, and closeWindow dismisses the dialog and puts back the mode that was
 * active before it. The file chooser test goes from camera-permission request to chooser launch to
 * result delivery. imageChooserParams is internal so other tests in the module can use it too.
 */
package com.obnerel.lite.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.JSBridge
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A page's image file input, as the WebView describes it to its chrome client. */
internal val imageChooserParams = object : WebChromeClient.FileChooserParams() {
    // Single-file open mode accepting images, with capture off, title and filename hint null, and
    // an empty intent from createIntent.
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent()
}

/** The deposit / transfer dialog opened from the game menu. */
@RunWith(RobolectricTestRunner::class)
class DepositDialogTest {
    private lateinit var main: MainActivity

    @Before fun setUp() {
        TestHost.reset()
        UserPref.write("USERNAME", "demo")
        UserPref.write("PASSWORD", "demo1234")
        UserPref.write("KEEP_LOGGED_IN", true)
        main = TestHost.launchMain()
        // Activities started while launching are dropped, so nextStartedActivity below returns
        // only ones the tests cause.
        shadowOf(main).clearNextStartedActivities()
    }

    /**
     * Idling the main looper lets the fragment transaction run before the lookup; without it
     * findFragmentByTag could return null and the cast would fail.
     */
    private fun open(page: String): FullscreenDialog {
        main.fabOpenDialog(page)
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag("tag") as FullscreenDialog
    }

    private fun dialogWeb(dialog: FullscreenDialog) = dialog.requireView().findViewById<WebView>(R.id.smallWebView)

    @Test fun depositPageOpensAndPageClosesIt() {
        // The main view enters game mode first, so the final assertion shows that closing the
        // dialog returns to game mode.
        route(openPopup(main), "${AppConfig.gameUrl}?t=1")
        val dialog = open(main.PAGE_DEPOSIT)
        assertTrue(dialog.dialog!!.isShowing)
        // The dialog loads the deposit page's app variant on baseUrl.
        assertEquals("${TestHost.baseUrl}/myaccount/deposit-liteapp", shadowOf(dialogWeb(dialog)).lastLoadedUrl)
        assertEquals(main.getString(R.string.deposit), dialog.requireView().findViewById<TextView>(R.id.dialogTitle).text.toString())
        // Showing the dialog switches the shared mode to DIALOG_MODE.
        assertEquals(WebViewMode.DIALOG_MODE, WebViewMode.getWebViewMode())

        val bridge = shadowOf(dialogWeb(dialog)).getJavascriptInterface("JSBridge") as JSBridge
        bridge.postMessage("{\"action\":\"shareContent\",\"data\":{\"msg\":\"ref 42\"}}")
        // A share posted from inside the dialog still starts its activity from the main activity.
        assertEquals("ref 42", shadowOf(main).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        bridge.closeWindow("main")
        shadowOf(Looper.getMainLooper()).idle()
        // Closing removes the fragment, so no fragment tagged "tag" is left.
        assertNull(main.supportFragmentManager.findFragmentByTag("tag"))
        assertEquals(WebViewMode.GAME_MODE, WebViewMode.getWebViewMode())
    }

    @Test fun transferPageAndItsFileChooser() {
        val dialog = open(main.PAGE_TRANSFER)
        val web = dialogWeb(dialog)
        assertEquals("${TestHost.baseUrl}/myaccount/transfer-liteapp", shadowOf(web).lastLoadedUrl)
        assertEquals(main.getString(R.string.transfer), dialog.requireView().findViewById<TextView>(R.id.dialogTitle).text.toString())

        var chosen: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { chosen = it }
        // No camera permission yet: it is asked for and the chooser is not shown.
        assertFalse(shadowOf(web).webChromeClient.onShowFileChooser(web, callback, imageChooserParams))
        // Only CAMERA is requested, and false tells the web view that no chooser was shown.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // With CAMERA held the chooser is shown and true is returned.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, callback, imageChooserParams))
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The result is returned to the main activity with the picked image's URI as the intent
        // data.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The callback receives exactly the picked URI, which is how the page's input gets its
        // file.
        assertArrayEquals(arrayOf(picked), chosen)
    }
}
