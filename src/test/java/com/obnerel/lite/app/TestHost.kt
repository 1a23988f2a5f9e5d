package com.obnerel.lite.app

import android.content.Intent
import android.os.Looper
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedLooper
import com.obnerel.lite.app.api.RetrofitClient
import com.obnerel.lite.app.components.CommonWebView
import android.net.Uri
import android.webkit.WebResourceRequest
import okhttp3.OkHttpClient
import stubbackend.StubBackend
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/** Test helpers: the backend stand-in on 127.0.0.1, and the app started the way Android starts it. */
object TestHost {
    /** One stand-in per sandbox: RetrofitClient reads the API domain once. */
    val backend: StubBackend by lazy { restoreData(); StubBackend.start(0, dataDir) }
    /** The stand-in's data files, copied: a test may edit them (the stand-in reads them per request); reset() restores them. */
    val dataDir: Path by lazy { Files.createTempDirectory("stubdata") }

    private fun restoreData() = Files.list(Paths.get("stubs/backend/data")).use { files ->
        files.forEach { Files.copy(it, dataDir.resolve(it.fileName), REPLACE_EXISTING) }
    }
    val baseUrl get() = "http://127.0.0.1:${backend.port()}"

    /** Clears what the app keeps in statics and prefs between tests, and points it at the stand-in. */
    fun reset() {
        restoreData()
        SettingPref.clearAll()
        UserPref.clearAll()
        WebViewMode.init()
        AppConfig.defaultLanguage = null
        CommonWebView.openGameUrl = null
        CommonWebView.initialGameUrl = null
        CommonWebView.gameURL = null
        SettingPref.write(SettingPref.APP_DOMAIN_URL, baseUrl)
        AppConfig.setAppDomain(baseUrl)
        // A previous test's calls may still be in flight: let them answer, then drop what they posted.
        val calls = (RetrofitClient.retrofitInstance.callFactory() as OkHttpClient).dispatcher()
        val end = System.currentTimeMillis() + 10000
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        ShadowPausedLooper.resetLoopers()
    }

    /** A GET (of the main frame unless [mainFrame] is false) as the WebView hands it to its client. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper until [done] holds (HTTP answers arrive on other threads first). */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Splash from the launcher, then the MainActivity it starts. */
    fun launchMain(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        check(waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }) { "splash did not go on" }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }
}
