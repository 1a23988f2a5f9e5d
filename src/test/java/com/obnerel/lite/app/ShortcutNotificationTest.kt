/*
 * Robolectric test of NotificationService's ongoing foreground notification. Both its collapsed
 * and expanded layouts are inflated, and each of five shortcut buttons is clicked in both. The
 * resulting MainActivity intent is then followed until its web view loads that button's page.
 */
package com.obnerel.lite.app

import android.os.Looper
import android.widget.FrameLayout
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.components.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ongoing shortcut notification's five buttons open their pages in the main screen. */
@RunWith(RobolectricTestRunner::class)
class ShortcutNotificationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestHost.reset()

    @Test
    fun eachShortcutButtonOpensItsPage() {
        // create() runs the service's onCreate, which leaves the notification the service put in
        // the foreground.
        val service = Robolectric.buildService(NotificationService::class.java).create()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertTrue("ongoing", notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // Applying the RemoteViews into a FrameLayout gives real views whose buttons can be
        // clicked.
        val views = listOf(notification.contentView, notification.bigContentView).map { it.apply(app, FrameLayout(app)) }
        for ((button, path) in listOf(R.id.deposit to "/myaccount/deposit", R.id.transfer to "/myaccount/transfer",
                R.id.withdraw to "/myaccount/withdraw", R.id.promotion to "/promotion", R.id.myAcc to "/myaccount")) {
            // Each view's button fires its PendingIntent; the broadcast reaches BroadcastSender, which starts MainActivity.
            val (start, fromExpanded) = views.map { shown ->
                shown.findViewById<android.view.View>(button).performClick()
                // Idling delivers the broadcast fired by the click before the started activity is
                // read.
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(app).nextStartedActivity
            }
            assertEquals(MainActivity::class.java.name, start.component!!.className)
            // Both layouts must carry the same load target for a button.
            assertEquals(start.getStringExtra("load"), fromExpanded.getStringExtra("load"))
            Robolectric.buildActivity(MainActivity::class.java, start).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val web = CommonWebView.getMainWebViewData()!!
            // Reporting progress 100 is what lets the page load; the last loaded URL must then be
            // the button's path under the base URL.
            shadowOf(web).webChromeClient.onProgressChanged(web, 100)
            assertEquals(TestHost.baseUrl + path, shadowOf(web).lastLoadedUrl)
        }
        // Stops the service so its foreground state does not outlive the test.
        service.destroy()
    }
}
