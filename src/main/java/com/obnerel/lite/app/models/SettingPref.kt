/*
 * Keeps app-wide settings in one private SharedPreferences file named after the package plus
 * ".setting", reached through a singleton that init must give a Context before use. Until then
 * every read returns null and every write or clear does nothing. Writes use commit, so they reach
 * disk before returning.
 */
package com.obnerel.lite.app.models

import android.content.Context
import android.content.SharedPreferences

object SettingPref {
	private var mSharedPref: SharedPreferences? = null
	const val CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
	const val DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE"
	const val DOWNLOADED_APK_VERSION = "DOWNLOADED_APK_VERSION"
	const val CLEAR_CACHE_TIMESTAMP = "CLEAR_CACHE_TIMESTAMP"
	const val APP_DOMAIN_URL = "APP_DOMAIN_URL"
	const val CHROME_WEB_URL = "CHROME_WEB_URL"
	const val LAST_FETCH_DOMAIN_TIMESTAMP = "LAST_FETCH_DOMAIN_TIMESTAMP"
	const val APP_ROTATE_URL = "APP_ROTATE_URL"
	const val CURRENT_WEB_URL = "CURRENT_WEB_URL"
	const val LAST_CHECKED_VERSION_TIMESTAMP = "LAST_CHECKED_VERSION_TIMESTAMP"
	const val SPLASH_AD_TIMESTAMP = "SPLASH_AD_TIMESTAMP"
	const val OPTIONAL_APK_DOWNLOAD = "OPTIONAL_APK_DOWNLOAD"
	const val IS_REFERRAL = "IS_REFERRAL"
	const val COUNTRY = "COUNTRY"
	const val NOTIFICATION_WIDGET = "NOTIFICATION_WIDGET"
	const val AFFILIATE_ID = "AFFILIATE_ID"

	/**
	 * Only the first call opens the file; later calls, even with another Context, keep the first
	 * instance.
	 */
	fun init(context: Context) {
		if (mSharedPref == null) mSharedPref = context.getSharedPreferences(context.packageName + ".setting", Context.MODE_PRIVATE)
	}

	fun contain(key: String): Boolean? {
		return mSharedPref?.contains(key)
	}

	fun read(key: String, defValue: String?): String? {
		return mSharedPref?.getString(key, defValue)
	}

	fun write(key: String, value: String) {
		mSharedPref?.edit()?.putString(key, value)?.commit()
	}

	fun read(key: String, defValue: Boolean): Boolean? {
		return mSharedPref?.getBoolean(key, defValue)
	}

	fun write(key: String, value: Boolean) {
		mSharedPref?.edit()?.putBoolean(key, value)?.commit()
	}

	/**
	 * Reading a key saved under another type, such as a writeLong string, makes SharedPreferences
	 * throw ClassCastException.
	 */
	fun read(key: String, defValue: Int): Int? {
		return mSharedPref?.getInt(key, defValue)
	}

	fun write(key: String, value: Int) {
		mSharedPref?.edit()?.putInt(key, value)?.commit()
	}

	fun clear(key: String) {
		mSharedPref?.edit()?.remove(key)?.commit()
	}

	fun clearAll() {
		mSharedPref?.edit()?.clear()?.commit()
	}

	/**
	 * Returns text, not a Long, because writeLong saves the number as a string, e.g. 42 becomes
	 * "42"; callers parse it.
	 */
	fun readLong(key: String, defValue: String?): String? {
		return mSharedPref?.getString(key, defValue)
	}
	fun writeLong(key: String, value: Long) {
		mSharedPref?.edit()?.putString(key, value.toString())?.commit()
	}

}
