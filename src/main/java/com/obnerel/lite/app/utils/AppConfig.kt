/*
 * Holds app-wide mutable configuration in one singleton. applyConfig copies a fetched ConfigData
 * into the fields and stores a language tag and the country in SettingPref. setAppDomain sets the
 * base domain, and getAppDomain builds a URL from it plus a language taken from SettingPref or the
 * config. applyConfig calls getAppDomain to prefix the splash paths, so setAppDomain has to run
 * first for those URLs to use the intended domain. fingerprint and randomCode read cookies stored
 * for that domain through the platform CookieManager.
 */
package com.obnerel.lite.app.utils

import android.webkit.CookieManager

import com.obnerel.lite.app.api.model.ApkLinks
import com.obnerel.lite.app.api.model.OneSignal
import com.obnerel.lite.app.api.model.RotateDomain
import com.obnerel.lite.app.api.response.ConfigData
import com.obnerel.lite.app.api.response.GameLauncherData
import com.obnerel.lite.app.models.SettingPref

object AppConfig {
    var appDomains: String = "https://www.lobby.example"
    var splashUrls: List<String> = listOf()
    var bankQrUrl: List<String> = listOf()
    var downloadScreenshotUrl: List<String> = listOf()
    /**
     * Overwritten by every getAppDomain call, so it holds whatever URL was built last.
     */
    var currentDomain: String = "https://www.lobby.example"
    var gameUrl: String = ""
    var vipUrl: String = ""
    var loadCategoryUrl = true

    var baseUrl: String = "https://www.lobby.example"

    var apkDownloadUrls: ApkLinks? = null
    var oneSignalId: OneSignal? = null
    var androidWhiteListUrl: List<String>? = null
    var androidBrowserUrls: List<String>? = null
    var browserIntentUrls: List<String>? = null
    var appIntentUrls: List<String>? = null
    var bk8DomainUrls: List<String>? = null
    var rotateDomains: RotateDomain? = null
    var latestAppVersion: String? = null
    var minAppVersion: String? = null
    var resetCacheInterval: Int = 0
    var resetCacheTimestamp: Int = 0
    var forceKeepLoggedIn: Boolean = false
    private var rotateIndex = -1
    var pushyEnabled: Boolean = false
    var defaultLanguage: String? = null
    var nonCacheDomainUrl: Boolean = false
    var fetchDomainInterval: Int = 0
    fun applyConfig(data: ConfigData,country: String){
        browserIntentUrls = data.browserIntentUrls
        androidBrowserUrls = data.androidBrowserUrls
        androidWhiteListUrl = data.androidWhiteListUrl
        forceKeepLoggedIn = data.forceKeepLoggedIn
        pushyEnabled = data.pushyEnabled
        apkDownloadUrls = data.apkDownloadLink
        oneSignalId = data.oneSignal
        appIntentUrls = data.appIntentUrl
        bk8DomainUrls = data.bk8DomainUrl
        bankQrUrl = data.bankQrUrl
        downloadScreenshotUrl = data.downloadScreenshotUrl
        vipUrl = data.vipUrl
        splashUrls = data.splashUrls.map { getAppDomain(false) + it }
        resetCacheTimestamp = data.resetCacheTimestamp
        resetCacheInterval = data.resetCacheInterval
        latestAppVersion = data.latestVersionPlatform.android
        minAppVersion = data.minVersionPlatform.android
        defaultLanguage = data.defaultLanguage
        loadCategoryUrl = data.loadCategoryUrl
        nonCacheDomainUrl = data.nonCacheDomainUrl
        fetchDomainInterval = data.fetchDomainInterval

        // Only these six country codes write a language tag, and any other code leaves
        // DEFAULT_LANGUAGE as it was. COUNTRY is written for every code.
        when (country) {
            "VN" -> {
                SettingPref.write("DEFAULT_LANGUAGE", "vi-vn")
            }
            "MY" -> {
                SettingPref.write("DEFAULT_LANGUAGE", "en-my")
            }
            "SG" -> {
                SettingPref.write("DEFAULT_LANGUAGE", "en-sg")
            }
            "ID" -> {
                SettingPref.write("DEFAULT_LANGUAGE", "id-id")
            }
            "TH" -> {
                SettingPref.write("DEFAULT_LANGUAGE", "th-th")
            }
            "US" -> {
                SettingPref.write("DEFAULT_LANGUAGE", "en-us")
            }
        }
        println("country is $country")
        SettingPref.write("COUNTRY",country)
    }

    fun applyGameLauncherUrl(data: GameLauncherData){
        gameUrl = data.gameUrl
    }

    /**
     * With the literals as they stand, every condition below is false, so a call stores url
     * unchanged in appDomains.
     */
    fun setAppDomain(url: String) {
        // Build-time settings, inlined as literals
        if ("".isNotEmpty() && SettingPref.read("IS_REFERRAL", false) != "".isNotEmpty()) {
            appDomains = ""
        } else {
            var domain = url
            if ("prod" == "uat" || "prod" == "staging") {
                domain = "https://www.lobby.example"
            } else if ("".isNotEmpty()) {
                domain = ""
            }
            appDomains = domain
        }
    }

    fun getAppDomain(withLang: Boolean = true): String {
        // Language precedence is a non-empty CURRENT_LANGUAGE, then a non-empty defaultLanguage
        // from the config, then the stored DEFAULT_LANGUAGE.
        var readLang = SettingPref.read("DEFAULT_LANGUAGE", "")
        val currentLang = SettingPref.read("CURRENT_LANGUAGE", null)
        if (!currentLang.isNullOrEmpty()) {
            readLang = currentLang
        } else if (!AppConfig.defaultLanguage.isNullOrEmpty()) {
            readLang = AppConfig.defaultLanguage
        }
        // These two literals never match, so this early return is never taken.
        if ("srw" == "demo")
            return appDomains
        // Any appDomains containing the text "null" resets both the result and currentDomain to
        // the fixed lobby URL.
        if("$appDomains/$readLang" == "null/null/" || appDomains.contains("null")){
            currentDomain = "https://www.lobby.example"
            return "https://www.lobby.example"
        }else{
            var domain: String
            val referral = SettingPref.read("IS_REFERRAL", false)
            if (withLang && ("".isEmpty() || referral == true)) {
                domain = "$appDomains/$readLang"
            } else {
                domain = appDomains
            }
            currentDomain = domain
            return currentDomain
        }

    }

    /**
     * Returns the raw domain, with no language suffix and no fallback for "null".
     */
    val apiDomain: String get() {
        return appDomains
    }

    val apkDownloadUrl: String? get() {
        return apkDownloadUrls?.android
    }

    /**
     * Accepts both currency codes and two-letter country codes, which map to the same entries. An
     * unknown code returns the four-character string "null", not a Kotlin null. A known code whose
     * entry is missing returns a real null.
     */
    fun getOneSignalID(currency: String): String? {
        return when (currency) {
            "USD" -> oneSignalId?.usd?.id
            "THB" -> oneSignalId?.thb?.id
            "VND" -> oneSignalId?.vnd?.id
            "MYR" -> oneSignalId?.myr?.id
            "IDR" -> oneSignalId?.idr?.id
            "PHP" -> oneSignalId?.php?.id
            "SGD" -> oneSignalId?.sgd?.id
            "AUD" -> oneSignalId?.aud?.id
            "US" -> oneSignalId?.usd?.id
            "TH" -> oneSignalId?.thb?.id
            "VN" -> oneSignalId?.vnd?.id
            "MY" -> oneSignalId?.myr?.id
            "ID" -> oneSignalId?.idr?.id
            "PH" -> oneSignalId?.php?.id
            "SG" -> oneSignalId?.sgd?.id
            "AU" -> oneSignalId?.aud?.id
            else -> "null"
        }
    }

    val fingerprint: String get() {
        // Looks up cookies for the domain without a language suffix. Reading it also rewrites
        // currentDomain through getAppDomain.
        val cookieData = CookieManager.getInstance().getCookie(AppConfig.getAppDomain(false))
        var sessionId = ""

        // contains("f=") also matches "xf=" or "fr=", so the exact-name match below decides.
        if (cookieData != null && cookieData.contains("f=")) {
            // Takes the value of the cookie named "f". For example, "a=1; xf=2; f=abc; fr=xyz"
            // gives "abc". The result is empty when there is no such cookie.
            sessionId = cookieData.split(";").map { it.trim() }.firstOrNull { it.startsWith("f=") }?.substring(2) ?: ""
        }
        return sessionId
    }

    /**
     * Mirrors fingerprint but reads the cookie named "fr". Each read rebuilds currentDomain the
     * same way.
     */
    val randomCode: String get() {
        val cookieData =
            CookieManager.getInstance().getCookie(AppConfig.getAppDomain(false))
        var randomCode = ""

        if (cookieData != null && cookieData.contains("fr=")) {
            // Same extraction for the cookie named "fr". "a=1; fr=xyz" gives "xyz".
            randomCode = cookieData.split(";").map { it.trim() }.firstOrNull { it.startsWith("fr=") }?.substring(3) ?: ""
        }
        return randomCode
    }
}
