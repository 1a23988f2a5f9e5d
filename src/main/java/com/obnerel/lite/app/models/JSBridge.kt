/*
 * Receives messages from web page JavaScript and turns them into native actions. These include
 * saving or clearing login state in UserPref, rebuilding the user agent, asking about biometric
 * opt-in, and calling back into the hosting MainActivity or FullscreenDialog. Each bridge is built
 * for one host. closeWindow and shareContent use the dialog when one was given and the activity
 * otherwise, while every other action uses only the activity. postMessage expects JSON text with
 * an action name and a data object, and it dispatches on the name.
 */
package com.obnerel.lite.app.models

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.biometric.BiometricManager

import com.obnerel.lite.app.FullscreenDialog
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.R
import com.obnerel.lite.app.sendDeviceModel
import com.obnerel.lite.app.api.UserAuth
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.FileDownloader
import com.obnerel.lite.app.utils.PostBiometricStatus

import org.json.JSONException
import org.json.JSONObject

class JSBridge {
    internal var mContext: Context
    /**
     * Only one of mActivity and mDialog is set, by whichever constructor ran; the other stays
     * uninitialized.
     */
    internal lateinit var mActivity: MainActivity
    internal lateinit var mDialog: FullscreenDialog

    constructor(c: Context, a: MainActivity) {
        mContext = c
        mActivity = a
    }

    constructor(c: Context, d: FullscreenDialog) {
        mContext = c
        mDialog = d
    }

    @JavascriptInterface
    fun postMessage(msg: String) {
        try {
            val jBody = JSONObject(msg)
            val action = jBody.getString("action")
            // A message without a string action or an object data throws here, is only logged by
            // the catches at the end, and runs no action.
            val data: JSONObject = jBody.getJSONObject("data")

            when (action) {
                "login" -> {
                    val username: String = data.getString("username")
                    UserPref.write("USERNAME", username)
                    val password: String = data.getString("password")
                    UserPref.write("PASSWORD", password)

                    // When the forced flag is set, the page's keepLoggedIn is ignored. Otherwise
                    // the key must be present: getBoolean throws and the remaining login steps are
                    // skipped, with the username and password already saved.
                    if (AppConfig.forceKeepLoggedIn) {
                        UserPref.write("KEEP_LOGGED_IN", true)
                    }
                    else {
                        UserPref.write("KEEP_LOGGED_IN", data.getBoolean("keepLoggedIn"))
                    }

                    val accessToken: String = data.getString("accessToken")
                    UserPref.write("ACCESS_TOKEN", accessToken)

                    // isNull is true for a missing key or a JSON null, so an absent currency
                    // leaves any earlier stored value in place.
                    if (!data.isNull("currency")) {
                        val currency: String = data.getString("currency")
                        UserPref.write("MEMBER_CURRENCY", currency)
                    }

                    SettingPref.clear("AFFILIATE_ID")

                    mActivity.updateToken()
                    mActivity.setShouldClearHistory(true)
                    mActivity.initOneSignal()
                    mActivity.initPushy()
                    mActivity.sendDeviceModel(data.getString("accessToken"))

                    // The dialog does not block. The user agent rebuild below runs before the user
                    // answers, so it reads the BIOMETRIC value stored before this login.
                    if (hasBioAuth()) {
                        val mAlertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(mActivity)
                        mAlertDialogBuilder.setTitle(mActivity.resources.getText(R.string.biometric_title))
                        mAlertDialogBuilder.setMessage(R.string.biometric_content)
                        mAlertDialogBuilder.setPositiveButton(R.string.ok) { dialogInterface, i ->
                            UserPref.write("BIOMETRIC", true)
                            PostBiometricStatus.postStatus("1", data.getString("accessToken"))
                            dialogInterface.dismiss()
                        }
                        mAlertDialogBuilder.setNegativeButton(R.string.no) { dialogInterface, i ->
                            UserPref.write("BIOMETRIC", false)
                            PostBiometricStatus.postStatus("0", data.getString("accessToken"))
                            dialogInterface.dismiss()
                        }

                        val biometricDialog: AlertDialog = mAlertDialogBuilder.create()
                        biometricDialog.show()
                    }

                    // This runs after the credentials are saved, so the rebuilt agent gains
                    // HasLoginData; the main web view then picks up the new string.
                    CustomUserAgent.init(mContext)
                    CommonWebView.mainWebViewReInitUserAgent()
                }
                "logout" -> {
                    // With biometrics on, only the token is removed, so USERNAME and PASSWORD stay
                    // and the rebuilt agent keeps HasLoginData. Otherwise clearAll wipes the user
                    // preferences.
                    if (UserPref.read("BIOMETRIC", false)!!) {
                        UserPref.clear("ACCESS_TOKEN")
                    }
                    else {
                        UserPref.clearAll()
                    }

                    CustomUserAgent.init(mActivity)
                    CommonWebView.mainWebViewReInitUserAgent()
                    mActivity.updateToken()
                }
                "bioAuth" -> {
                    mActivity.authenticateUser()
                }
                "toggleMenuCategory" -> {
                    // The comparison with the text "null" skips a menu that arrives as null,
                    // keeping the previous category.
                    if (data.getString("menu") != null && data.getString("menu") != "null") {
                        mActivity.selectedCategory = data.getString("menu")
                    }
                }
                "liveChatAvailabilityChanged" -> {
                    val state: JSONObject = data.getJSONObject("state")
                    val availability: String = state.getString("availability")

                    // Only "online" maximizes the in-page chat. Any other state opens the url from
                    // the top-level message, not from data, and an empty url does nothing.
                    if (availability == "online") {
                        CommonWebView.mainWebViewMaximizeLiveChat()
                    }
                    else {
                        if (jBody.getString("url") != "") {
                            mActivity.intentLiveChat(jBody.getString("url"))
                        }
                    }
                }
                "sessionExpired" -> {
                    // With keep-logged-in set, the stored credentials sign the user back in.
                    // Otherwise state is cleared as on logout, but the user agent is rebuilt only
                    // when everything was wiped.
                    if(UserPref.read("KEEP_LOGGED_IN", false)!!) {
                        UserAuth.loginUser(mActivity)
                        mActivity.dismissFAB()
                        Toast.makeText(mContext, mActivity.resources.getText(R.string.toast_auto_login_in_progress), Toast.LENGTH_LONG).show()
                    }
                    else {
                        mActivity.dismissFAB()

                        if (UserPref.read("BIOMETRIC", false)!!) {
                            UserPref.clear("ACCESS_TOKEN")
                        }
                        else {
                            UserPref.clearAll()
                            CustomUserAgent.init(mContext)
                            CommonWebView.mainWebViewReInitUserAgent()
                        }

                        mActivity.updateToken()
                        Toast.makeText(mContext, mActivity.resources.getText(R.string.toast_session_expired), Toast.LENGTH_LONG).show()
                    }
                }
                "languageChanged" -> {
                    // The first language event after launch leaves history alone; later ones clear
                    // it.
                    if (mActivity.isJustLaunched) {
                        mActivity.isJustLaunched = false
                    }
                    else {
                        mActivity.setShouldClearHistory(true)
                    }

                    SettingPref.write("CURRENT_LANGUAGE", data.getString("langKey"))
                    // The full key is stored, but only the part before the first hyphen goes to
                    // updateLang; for example, "en-US" gives "en".
                    mActivity.updateLang(data.getString("langKey").split("-")[0])
                }
                "shareContent" -> {
                    // A bridge built with a dialog shares from the dialog; one built with the
                    // activity never sets mDialog.
                    if (!::mDialog.isInitialized) {
                        mActivity.shareReferralInfo(data.getString("msg"))
                    }
                    else {
                        mDialog.shareReferralInfo(data.getString("msg"))
                    }
                }
                "liveChatVisibilityChanged" -> {
                    // This is true only for exactly "maximized"; any other value, such as
                    // "minimized", gives false.
                    mActivity.isLiveChatWidgetPopUp = data.getString("visibility") == "maximized"
                }
                 "openSetting" -> {
                    mActivity.directToSettingPage()
                }
            }
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
        catch (e: Exception) {
            println(e.localizedMessage)
        }
    }

    @JavascriptInterface
    fun closeWindow(msg: String) {
        // Navigates back in whichever host this bridge was built for.
        if (!::mDialog.isInitialized) {
            mActivity.goBack()
        }
        else {
            mDialog.goBack()
        }
    }

    /** A blob image the download script read as a data URL: saved like a data: QR link. */
    @JavascriptInterface
    fun processBase64Data(base64Data: String) {
        // Script-facing methods are called off the main thread, so the save is posted to the UI
        // thread. It always uses the activity, passing two empty strings and the PNG type.
        mActivity.runOnUiThread { FileDownloader.downloadQRImage(mActivity, base64Data, "", "", "image/png") }
    }

    /**
     * BIOMETRIC_SUCCESS means hardware is present and a biometric is enrolled; any other status
     * skips the opt-in dialog during login.
     */
    private fun hasBioAuth(): Boolean {
        val mBiometricManager: BiometricManager = BiometricManager.from(mContext)
        return mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * True when the device has a PIN, pattern or password lock.
     */
    private fun hasPasscode(): Boolean {
        return (mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure()
    }
}
