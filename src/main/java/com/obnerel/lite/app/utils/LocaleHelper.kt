package com.obnerel.lite.app.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import androidx.core.os.ConfigurationCompat

import com.obnerel.lite.app.models.SettingPref

import java.util.Locale

/**
 * Applies the app language (SettingPref CURRENT_LANGUAGE, e.g. "en-my" gives "en") to a context.
 */
class LocaleHelper {

    /**
     * Returns a context in the stored language (MainActivity.attachBaseContext).
     */
    fun onAttach(context: Context): Context {
        return setLocale(context, getLanguage(context))
    }

    /**
     * The language part of the stored language, else the device's language.
     */
    fun getLanguage(context: Context): String {
        val stored = SettingPref.read(SettingPref.CURRENT_LANGUAGE, null)
        if (!stored.isNullOrEmpty()) {
            return stored.split("-")[0]
        }
        // The system configuration keeps the device language after Locale.setDefault below.
        val deviceLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
        return deviceLocale?.language ?: Locale.getDefault().language
    }

    /**
     * Puts the language into the context's resources and returns a context made with it.
     */
    fun setLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }
}
