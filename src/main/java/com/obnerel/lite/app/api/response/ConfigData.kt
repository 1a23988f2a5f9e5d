/*
 * Remote configuration that Gson reads from JSON. It covers app and rotating domains, several URL
 * lists, the APK download link, the latest and minimum version objects, OneSignal settings,
 * cache-reset values, the default language and feature flags. Each property takes its JSON key
 * from SerializedName, and many of those keys are hyphenated, so renaming a Kotlin property is
 * safe but changing an annotation breaks parsing.
 */
package com.obnerel.lite.app.api.response

import com.google.gson.annotations.SerializedName
import com.obnerel.lite.app.api.model.ApkLinks
import com.obnerel.lite.app.api.model.Domain
import com.obnerel.lite.app.api.model.LatestApkVersion
import com.obnerel.lite.app.api.model.MinApkVersion
import com.obnerel.lite.app.api.model.OneSignal
import com.obnerel.lite.app.api.model.RotateDomain

/**
 * Gson fills these fields by reflection. A key missing from the JSON can therefore leave a
 * property null even though its Kotlin type is non-null. resetCacheTimestamp and
 * resetCacheInterval are the only var properties, so they are the only ones that can be changed
 * after parsing.
 */
class ConfigData (
    @SerializedName("app-domains")
    val appDomains: Domain,

    @SerializedName("rotate-domains")
    val rotateDomains: RotateDomain,

    @SerializedName("browser-intent-url")
    val browserIntentUrls: List<String>,

    @SerializedName("android-whiteList-url")
    val androidWhiteListUrl: List<String>,

    @SerializedName("app-download-link")
    val apkDownloadLink: ApkLinks,

    @SerializedName("one-signal")
    val oneSignal: OneSignal,

    @SerializedName("app-intent-url")
    val appIntentUrl: List<String>,

    @SerializedName("bk8-domain-url")
    val bk8DomainUrl: List<String>,

    @SerializedName("splash")
    val splashUrls: List<String>,

    @SerializedName("resetCacheTimestamp")
    var resetCacheTimestamp: Int,

    @SerializedName("resetCacheInterval")
    var resetCacheInterval: Int,

    @SerializedName("latest-version-platform")
    val latestVersionPlatform: LatestApkVersion,

    @SerializedName("min-version-platform")
    val minVersionPlatform: MinApkVersion,

    @SerializedName("defaultLanguage")
    val defaultLanguage: String,

    @SerializedName("vip-url")
    val vipUrl: String,

    @SerializedName("load-category-url")
    val loadCategoryUrl: Boolean,

    @SerializedName("bank-qr-url")
    val bankQrUrl: List<String>,

    @SerializedName("download-screenshot-url")
    val downloadScreenshotUrl: List<String>,

    @SerializedName("forceKeepLoggedIn")
    val forceKeepLoggedIn: Boolean,

    @SerializedName("pushyEnabled")
    val pushyEnabled: Boolean,

    @SerializedName("nonCacheDomainUrl")
    val nonCacheDomainUrl: Boolean,

    @SerializedName("fetchDomainInterval")
    val fetchDomainInterval: Int,

    @SerializedName("android-browser-url")
    val androidBrowserUrls: List<String>
)
