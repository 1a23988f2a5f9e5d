/*
 * Builds the settings screen as a list of rows handed to SettingAdapter. The biometric row appears
 * only for a logged-in user on a device with biometrics or a secure lock screen. Public methods
 * start and stop NotificationService.
 */
package com.obnerel.lite.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obnerel.lite.app.adapter.SettingAdapter
import com.obnerel.lite.app.components.NotificationService
import com.obnerel.lite.app.models.Setting
import com.obnerel.lite.app.models.UserPref

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // A stored access token marks a logged-in user. It gates the biometric row, and the
        // adapter gets an empty string when there is none.
        val token = UserPref.read(UserPref.ACCESS_TOKEN, null)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName

        // SettingAdapter dispatches by position: keep this order.
        val settings = mutableListOf<Setting>()
        // Example: with a token, on a device that has only a PIN, hasBioAuth is false and
        // hasPasscode is true, so the biometric row comes first and there are six rows. Without a
        // token there are five.
        if (token != null && (hasBioAuth() || hasPasscode())) {
            settings.add(Setting("biometric", resources.getString(R.string.setting_biometric), "toggle"))
        }
        settings.add(Setting("privacy", resources.getString(R.string.setting_privacy), "toggle"))
        settings.add(Setting("notification", resources.getString(R.string.setting_notification), "toggle"))
        settings.add(Setting("clearCache", resources.getString(R.string.setting_clear_cache), "button"))
        settings.add(Setting("clearData", resources.getString(R.string.setting_clear_data), "button"))
        // Any type but "toggle"/"button" is the adapter's row with the notify icon
        settings.add(Setting("update", resources.getString(R.string.setting_check_update), "update"))
        println("Setting rows ${settings.size}")

        val settingList = findViewById<RecyclerView>(R.id.settingList)
        settingList.layoutManager = LinearLayoutManager(this)
        settingList.adapter = SettingAdapter(this, this, settings, token ?: "", versionName)
    }

    fun hasBioAuth(): Boolean {
        // Same check as LocalAuthButton
        return BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * From API 23 on, isDeviceSecure is read; below that only isKeyguardSecure exists. A missing
     * KeyguardManager counts as no passcode.
     */
    fun hasPasscode(): Boolean {
        // Same check as LocalAuthButton
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager?.isDeviceSecure ?: false
        } else {
            keyguardManager?.isKeyguardSecure ?: false
        }
    }

    // The service calls startForeground in its onCreate
    fun startNotification() {
        // Starts a foreground service on API 26 and above and a plain service below;
        // closeNotification stops it in both cases.
        ContextCompat.startForegroundService(this, Intent(this, NotificationService::class.java))
    }

    fun closeNotification() {
        stopService(Intent(this, NotificationService::class.java))
    }
}
