/*
 * Makes the Application object reachable statically and sets up the preference stores and the user
 * agent when the process starts, before any activity is created.
 */
package com.obnerel.lite.app

import android.app.Application
import android.content.Context

import com.obnerel.lite.app.models.CustomUserAgent
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref

class MyApp : Application() {

    init {
        // Set in the constructor so that applicationContext() works as soon as the object exists.
        // Calling it before then throws, because instance is still null.
        instance = this
    }

    companion object {
        private var instance: MyApp? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }

    override fun onCreate() {
        super.onCreate()
        SettingPref.init(this)
        UserPref.init(this)
        // Reads UserPref, so it runs after UserPref.init
        CustomUserAgent.init(this)
        println("MyApp onCreate")
    }
}
