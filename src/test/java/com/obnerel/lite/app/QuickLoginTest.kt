/*
 * Covers the quick-login panel on the main screen, reached through its own button views. On a
 * device secured only by a passcode, the button opens the device-credential screen, and a
 * confirmed result logs in with the stored username and password. When biometrics can
 * authenticate, the biometric prompt comes first and its callback decides the outcome. Skipping
 * drops the stored login, and a later success lifts the skip.
 */
package com.obnerel.lite.app

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.obnerel.lite.app.models.UserPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Quick login on the main screen through the auth view's own buttons. */
@RunWith(RobolectricTestRunner::class)
class QuickLoginTest {
    @Before fun setUp() = TestHost.reset()

    /** Main screen with the credentials the page's login stored, on a device secured by a passcode. */
    private fun mainWithStoredLogin(biometrics: Boolean): MainActivity {
        val main = TestHost.launchMain()
        UserPref.write("USERNAME", "demo")
        UserPref.write("PASSWORD", "demo1234")
        shadowOf(main.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // This choice decides which path the auth button takes: the biometric prompt or the
        // device-credential screen.
        Shadow.extract<ShadowBiometricManager>(main.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    /**
     * Visibility of the quick-login panel, compared below with VISIBLE and INVISIBLE.
     */
    private fun authView(main: MainActivity) = main.findViewById<View>(R.id.authViewMain).visibility

    @Test fun passcodeConfirmedLogsInWithStoredCredentials() {
        val main = mainWithStoredLogin(biometrics = false)
        val web = main.findViewById<WebView>(R.id.webView)
        main.findViewById<View>(R.id.authButtonContainer).performClick()
        val confirm = shadowOf(main).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.action)

        // RESULT_OK from the confirm screen starts a login with the stored credentials; that login
        // completes later, hence the wait.
        shadowOf(main).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        assertTrue(TestHost.waitFor { shadowOf(web).lastLoadedUrl?.contains("external-login-success") == true })
        val token = TestHost.backend.member("demo", "token")
        assertEquals("${TestHost.baseUrl}/external-login-success?t=$token&loginid=demo&isMobile=true&isHomePage=true",
            shadowOf(web).lastLoadedUrl)
        assertEquals(token, UserPref.read("ACCESS_TOKEN", null))
        // A confirmed quick login also turns on keep-logged-in and hides the panel.
        assertEquals(true, UserPref.read("KEEP_LOGGED_IN", false))
        assertEquals(View.INVISIBLE, authView(main))
    }

    @Test fun biometricFailuresKeepViewAndSkipDropsLogin() {
        val main = mainWithStoredLogin(biometrics = true)
        main.findViewById<View>(R.id.authButtonContainer).performClick()
        // Biometrics go first: the prompt, no device-credential screen.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // The prompt reports to the callback LocalAuthButton gave it.
        val vm = ViewModelProvider(main).get(BiometricViewModel::class.java)
        // The client callback is private in BiometricViewModel, so reflection reads the one the
        // prompt will report to.
        val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
            .apply { isAccessible = true }.invoke(vm) as BiometricPrompt.AuthenticationCallback
        // A failed attempt followed by a negative-button error leaves the panel up and stores no
        // token.
        callback.onAuthenticationFailed()
        callback.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, authView(main))
        assertNull(UserPref.read("ACCESS_TOKEN", null))

        // Skip: the stored login is dropped and the view goes.
        main.findViewById<View>(R.id.textButton).performClick()
        assertNull(UserPref.read("USERNAME", null))
        assertEquals(true, UserPref.read("SKIP_BIOMETRIC", false))
        assertEquals(View.INVISIBLE, authView(main))

        // A later success after a skip lifts the skip and marks the token for the next load.
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.first()
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // The success goes straight to the callback, with a result built through its non-public
        // constructor.
        callback.onAuthenticationSucceeded(result as BiometricPrompt.AuthenticationResult)
        assertEquals(false, UserPref.read("SKIP_BIOMETRIC", true))
        assertEquals(true, UserPref.read("ACCESS_TOKEN_UPDATED", false))
        assertEquals(true, UserPref.read("KEEP_LOGGED_IN", false))
    }
}
