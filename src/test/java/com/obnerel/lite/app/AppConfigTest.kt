/*
 * Checks how AppConfig builds the app domain from the chosen, config and stored languages. It also
 * checks how applyConfig stores the country and default language, and how getOneSignalID picks an
 * ID by currency or country code.
 */
package com.obnerel.lite.app

import com.obnerel.lite.app.api.Api
import com.obnerel.lite.app.api.RetrofitClient
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.utils.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private val base get() = TestHost.baseUrl
    /** The stand-in's config, applied for [country] as the splash applies it. */
    private fun applyConfig(country: String) = AppConfig.applyConfig(
        RetrofitClient.retrofitInstance.create(Api::class.java).getGetConfigData().execute().body()!!, country)

    @Before fun setUp() = TestHost.reset()
    @After fun tearDown() {
        TestHost.reset()
        // Cleared here as well, so a value left by one test cannot carry into the next.
        AppConfig.oneSignalId = null
    }

    @Test fun appDomainLanguagePrecedenceAndFallback() {
        SettingPref.write(SettingPref.DEFAULT_LANGUAGE, "vi-vn")
        applyConfig("XX") // unknown country: the stored default language is kept
        assertEquals("vi-vn", SettingPref.read(SettingPref.DEFAULT_LANGUAGE, null))
        assertEquals("XX", SettingPref.read(SettingPref.COUNTRY, null))
        assertEquals("$base/en-my", AppConfig.getAppDomain()) // config defaultLanguage over stored
        // Clearing the config language exposes the stored default beneath it.
        AppConfig.defaultLanguage = null
        assertEquals("$base/vi-vn", AppConfig.getAppDomain()) // stored default language
        SettingPref.write(SettingPref.CURRENT_LANGUAGE, "th-th")
        assertEquals("$base/th-th", AppConfig.getAppDomain()) // chosen language over both
        // getAppDomain(false) leaves off the language path, and currentDomain holds that bare
        // domain.
        assertEquals(base, AppConfig.getAppDomain(false))
        assertEquals(base, AppConfig.currentDomain)
        // A known country replaces the stored default language: "ID" gives "id-id".
        applyConfig("ID")
        assertEquals("id-id", SettingPref.read(SettingPref.DEFAULT_LANGUAGE, null))
        // A domain that reads "null" (nothing stored) falls back to the default domain.
        AppConfig.setAppDomain("null")
        assertEquals("https://www.lobby.example", AppConfig.getAppDomain())
        assertEquals("https://www.lobby.example", AppConfig.currentDomain)
    }

    @Test fun oneSignalIdByCurrencyOrCountry() {
        applyConfig("MY")
        // A currency and a country code can map to the same ID, as THB and TH do here. An unknown
        // code returns the string "null", not a Kotlin null.
        assertEquals("00000000-0000-4000-8000-000000000003", AppConfig.getOneSignalID("THB"))
        assertEquals("00000000-0000-4000-8000-000000000003", AppConfig.getOneSignalID("TH"))
        assertEquals("00000000-0000-4000-8000-000000000008", AppConfig.getOneSignalID("PH"))
        assertEquals("00000000-0000-4000-8000-000000000007", AppConfig.getOneSignalID("AUD"))
        assertEquals("null", AppConfig.getOneSignalID("XX"))
    }
}
