/*
 * Runs the startup chain: set the API domain, fetch the remote config, then the game launcher URL,
 * then log in. UserAuth calls back authenticateUser, which runs the version check, and
 * goToMainActivity swaps the splash for the main screen. A config failure stops the chain at a
 * retry alert, while a launcher failure does not.
 */
package com.obnerel.lite.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.obnerel.lite.app.api.Api
import com.obnerel.lite.app.api.RetrofitClient
import com.obnerel.lite.app.api.UserAuth
import com.obnerel.lite.app.api.response.ConfigData
import com.obnerel.lite.app.api.response.GameLauncherData
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.VersionUpdateUtil

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Must run before RetrofitClient is first used: it reads the domain once.
        AppConfig.setAppDomain(SettingPref.read(SettingPref.APP_DOMAIN_URL, null) ?: AppConfig.appDomains)
        fetchConfig()
    }

    private fun fetchConfig() {
        val apiService = RetrofitClient.retrofitInstance.create(Api::class.java)
        apiService.getGetConfigData().enqueue(object : Callback<ConfigData?> {
            override fun onResponse(call: Call<ConfigData?>, response: Response<ConfigData?>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // A saved country takes precedence over the device locale. For example, with
                    // nothing saved, an en_US device gives "US".
                    val country = SettingPref.read(SettingPref.COUNTRY, null) ?: Locale.getDefault().country
                    AppConfig.applyConfig(body, country)
                    // Chained here so the launcher request starts only after a usable config has
                    // been applied.
                    fetchGameLauncherUrl()
                } else {
                    // Reached on a non-2xx status and also on a 2xx response with an empty body.
                    println("Splash config status ${response.code()}")
                    showErrorAlert()
                }
            }

            override fun onFailure(call: Call<ConfigData?>, t: Throwable) {
                System.err.println(t.message)
                showErrorAlert()
            }
        })
    }

    private fun fetchGameLauncherUrl() {
        val apiService = RetrofitClient.retrofitInstance.create(Api::class.java)
        apiService.getGetGameLauncherUrl().enqueue(object : Callback<GameLauncherData?> {
            override fun onResponse(call: Call<GameLauncherData?>, response: Response<GameLauncherData?>) {
                // Login goes ahead whether or not a launcher URL came back. A missing body leaves
                // AppConfig untouched by this call.
                response.body()?.let { AppConfig.applyGameLauncherUrl(it) }
                UserAuth.loginUser(this@SplashActivity)
            }

            override fun onFailure(call: Call<GameLauncherData?>, t: Throwable) {
                System.err.println(t.message)
                UserAuth.loginUser(this@SplashActivity)
            }
        })
    }

    // Same alert as the main screen's load error; its button fetches again.
    private fun showErrorAlert() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(resources.getText(R.string.alert_error).toString())
        alertDialog.setMessage(resources.getText(R.string.alert_error_desc).toString())
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getText(R.string.alert_try_again).toString()) { _, _ ->
            fetchConfig()
        }
        // A network callback can arrive after the activity has begun finishing, and the alert is
        // skipped then.
        if (!isFinishing) {
            alertDialog.show()
        }
    }

    /**
     * Called back by UserAuth.loginUser on every outcome.
     */
    fun authenticateUser() {
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // Compares the installed version with the config's latest and minimum versions. This path
        // runs only after fetchConfig succeeded, so those values are set.
        VersionUpdateUtil.checkVersionUpdate(this, applicationContext, versionName, AppConfig.latestAppVersion, AppConfig.minAppVersion)
    }

    fun goToMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish takes the splash off the back stack, so Back from the main screen does not return
        // to it.
        finish()
    }
}
