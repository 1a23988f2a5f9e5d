/*
 * Holds user values in a separate private preferences file, named after the package plus ".user",
 * using the same singleton pattern as the settings store: init must run first, or reads return
 * null and writes are dropped.
 */
package com.obnerel.lite.app.models

import android.content.Context
import android.content.SharedPreferences

object UserPref {
	private var mSharedPref: SharedPreferences? = null
    const val BIOMETRIC = "BIOMETRIC"
    const val ACCESS_TOKEN = "ACCESS_TOKEN"
    const val ACCESS_TOKEN_UPDATED = "ACCESS_TOKEN_UPDATED"
    const val USERNAME = "USERNAME"
    const val PASSWORD = "PASSWORD"
    const val KEEP_LOGGED_IN = "KEEP_LOGGED_IN"
    const val MEMBER_CURRENCY = "MEMBER_CURRENCY"
    const val SKIP_BIOMETRIC = "SKIP_BIOMETRIC"
    const val PRIVACY_MODE = "PRIVACY_MODE"

	/**
	 * Only the first call opens the file; later calls are ignored.
	 */
	fun init(context: Context) {
		if (mSharedPref == null) mSharedPref = context.getSharedPreferences(context.packageName + ".user", Context.MODE_PRIVATE)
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

	fun read(key: String, defValue: Int): Int? {
		return mSharedPref?.getInt(key, defValue)
	}

	fun write(key: String, value: Int) {
		mSharedPref?.edit()?.putInt(key, value)?.commit()
	}

	fun clear(key: String) {
		mSharedPref?.edit()?.remove(key)?.commit()
	}

	/**
	 * Uses apply, unlike the other writes: memory is cleared at once, but the disk write finishes
	 * in the background.
	 */
	fun clearAll() {
		mSharedPref?.edit()?.clear()?.apply()
	}

}
