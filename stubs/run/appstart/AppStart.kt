// The host's part of a start: starts the backend stand-in, points the app at it (SettingPref
// APP_DOMAIN_URL), then starts the manifest's MAIN/LAUNCHER entry on Robolectric, runs the main
// looper until the main screen is up, prints what a user would see, and stops.
// Run: mvn -B test -Dtest=AppStart [-Dlogin=demo:demo1234]   (-Dlogin stores a keep-logged-in login first)
package appstart

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubbackend.StubBackend
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = StubBackend.start(0, Paths.get("stubs/backend/data"))
        SettingPref.write(SettingPref.APP_DOMAIN_URL, "http://127.0.0.1:${backend.port()}")
        System.getProperty("login")?.split(":", limit = 2)?.let { (user, password) ->
            UserPref.write(UserPref.USERNAME, user)
            UserPref.write(UserPref.PASSWORD, password)
            UserPref.write(UserPref.KEEP_LOGGED_IN, true)
        }
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        val target = info.targetActivity ?: info.name
        println("launcher entry: ${info.name} -> $target")
        @Suppress("UNCHECKED_CAST")
        var shown: AppCompatActivity = Robolectric.buildActivity(Class.forName(target) as Class<AppCompatActivity>,
            launcher.setClassName(app.packageName, info.name)).setup().get()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end && ShadowDialog.getLatestDialog()?.isShowing != true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(shown).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                shown = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<AppCompatActivity>, next).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                break
            }
            Thread.sleep(20)
        }
        println("activity shown: ${shown.javaClass.name}")
        CommonWebView.getMainWebViewData()?.let { println("main web view loaded: ${shadowOf(it).lastLoadedUrl}") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog shown: ${shadowOf(it).title}") }
        backend.stop()
    }
}
