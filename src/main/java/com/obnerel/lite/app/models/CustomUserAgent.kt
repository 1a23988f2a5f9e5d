/*
 * Builds the WebView user agent string by adding flags to a fixed base agent. The flags depend on
 * whether biometrics are available and turned on, and on whether both a username and a password
 * are stored. init must be called again after those preferences change. userAgentMode returns the
 * last built string, or the bare base string if init has not run yet.
 */
package com.obnerel.lite.app.models

import android.content.Context

import androidx.biometric.BiometricManager

object CustomUserAgent {
    private const val USER_AGENT: String = "Mozilla/5.0 (Linux; Android 10; Android SDK built for x86 Build/QSR1.191030.002; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.185 Mobile Safari/537.36;SP2LiteApp"

    private var mContext: Context? = null
    private var mMode: String = USER_AGENT

    fun init(context: Context) {
        var userAgent = USER_AGENT
        val hasBioAuth = hasBioAuth(context)

        // For example, with biometrics available, BIOMETRIC true and no stored password, the
        // result is the base string plus ";TouchID". Stored credentials need both keys to be
        // non-null.
        if (hasBioAuth && UserPref.read("BIOMETRIC", false) == true) {
            if (UserPref.read("USERNAME", null) != null && UserPref.read("PASSWORD", null) != null) {
                userAgent += ";HasLoginData;TouchID"
            }
            else {
                userAgent += ";TouchID"
            }
        }
        else {
            if (UserPref.read("USERNAME", null) != null && UserPref.read("PASSWORD", null) != null) {
                userAgent += ";HasLoginData"
            }
        }

        mMode = userAgent
    }

    val userAgentMode: String get() {
        return mMode
    }

    private fun hasBioAuth(context: Context): Boolean {
        val mBiometricManager: BiometricManager = BiometricManager.from(context)
        return mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }
}
