/*
 * Hosts the app's main WebView screen and sends its lifecycle, back navigation, file-chooser
 * results, floating-button actions and login prompts to the shared CommonWebView helper and the
 * UserPref/SettingPref stores. The nested Access object holds the state other calls share: the
 * token, the last page URL, the history-clear flag, the pending upload callback and the camera
 * photo path. onCreate sets things up in a fixed order. It reads the Wi-Fi state before creating
 * the WebView, refreshes the token before the floating-button options and the first load read it,
 * and only then loads a deep link or a start page. onPause stores the current URLs, and onResume
 * reloads them when a WebView has lost its page.
 */
package com.obnerel.lite.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.PersistableBundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import cn.jpush.android.api.JPushInterface

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal
import com.obnerel.lite.app.api.Api
import com.obnerel.lite.app.api.RetrofitClient
import com.obnerel.lite.app.api.UserAuth
import com.obnerel.lite.app.api.request.DeviceModelRequest
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.components.FAB
import com.obnerel.lite.app.components.LoadingIndicator
import com.obnerel.lite.app.components.LocalAuthButton
import com.obnerel.lite.app.components.RegisterForPushNotificationsAsync
import com.obnerel.lite.app.models.FabOptionData
import com.obnerel.lite.app.models.FabPosition
import com.obnerel.lite.app.models.SettingPref
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.models.WebViewMode
import com.obnerel.lite.app.utils.AppConfig
import com.obnerel.lite.app.utils.CustomURLUtil
import com.obnerel.lite.app.utils.LocaleHelper
import com.obnerel.lite.app.utils.NetworkChangeReceiver
import com.obnerel.lite.app.utils.VersionUpdateUtil

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import me.pushy.sdk.Pushy

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    var hasProviderPage : Boolean = false
    var casPage : Boolean = false
    /**
     * Set once by checkConnectState during onCreate; it is not refreshed afterwards by code in
     * this class.
     */
    var isWifiCon : Boolean = false
    var shouldLoadCategory : Boolean = false

    var isLiveChatWidgetPopUp : Boolean = false
    var isPromoPopUp : Boolean = false
    var promoModalPopUp : Boolean = false
    var inBankQR : Boolean = false
    var isInGame : Boolean = false
    var isInNestedGame : Boolean = false

    /**
     * Turned on by showToolbar; the toolbar back button and onBackPressed turn it off and close
     * the chrome WebView.
     */
    var isPaymentMode : Boolean = false
    var shallCallWebChromeClientClose : Boolean = false

    private var appVersion: String? = null
    internal var authFragment: LocalAuthButton? = null

    /**
     * onActivityResult treats a result with this code as a file-chooser answer, but only while
     * access.mUploadMessage is pending.
     */
    val INPUT_FILE_REQUEST_CODE = 1

    val PAGE_TRANSFER = "transfer"
    val PAGE_DEPOSIT = "deposit"

    var isJustLaunched = true
    var providerPageUrl = ""

    /**
     * Shared mutable state for this activity; the public getters and setters below read and write
     * its fields.
     */
    var access = Access()
    /**
     * Registered for connectivity broadcasts in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private val networkChangeReceiver = NetworkChangeReceiver(this)

    /**
     * Read once when the activity is built; onBackPressed reads the preference again before it
     * compares pages.
     */
    var selectedLang = "${SettingPref.read("CURRENT_LANGUAGE", "")}"


    /**
     * Compared with the last page URL in onBackPressed to decide whether a category list needs a
     * redirect home rather than a history step.
     */
    var selectedCategory = ""

    class Access {
        var lastPageUrl : String? = null
        var token : String? = null
        var shouldClearHistory = false
        /**
         * Callback from a pending file chooser; onActivityResult answers it once and then sets it
         * back to null so a later chooser can open.
         */
        var mUploadMessage: ValueCallback<Array<Uri>>? = null
        /**
         * File URI string written by createImageFile; it is used as the result when the camera
         * returns no data string.
         */
        var mCameraPhotoPath:String? = null
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // On API levels above O, returning with this request code while the main WebView has no
        // URL shows a dialog, and its OK button restarts the app from SplashActivity.
        if (requestCode == 1234 && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            if (CommonWebView.getMainWebViewData()?.url == null){
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getText(R.string.app_restart))
                builder.setNegativeButton(resources.getText(R.string.ok)){_,_->
                    finish()
                    restartApp(this)
                }
                builder.create().show()
            }
        }
        else if (requestCode == INPUT_FILE_REQUEST_CODE && access.mUploadMessage != null) {
            // A picked file arrives as the intent's data string. A camera capture usually returns
            // no data, so the path saved by createImageFile is used instead. For example, a
            // cancelled chooser gives RESULT_CANCELED, which yields null.
            val results: Array<Uri>? = if (resultCode == RESULT_OK) {
                // If there is not data, then we may have taken a photo
                if (intent?.dataString != null) {
                    arrayOf(Uri.parse(intent.dataString!!))
                }
                else {
                    if (access.mCameraPhotoPath != null) { arrayOf(Uri.parse(access.mCameraPhotoPath)) } else { null }
                }
            } else {
                null
            }
            // Passing null tells the WebView the chooser was cancelled. Clearing the field
            // afterwards keeps this callback from being answered twice.
            access.mUploadMessage?.onReceiveValue(results)
            access.mUploadMessage = null
        }
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        if("srw" == "fdw"){
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }
                Log.i("DEVICE TOKEN: ", task.result)
            })
        }
        Pushy.listen(this)
        // The whole-document drawing switch takes effect only if it is set before any WebView
        // exists, so it must come before setContentView inflates the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }
        setContentView(R.layout.activity_main)
        if("srw" == "abu" || "srw" == "w69"){
            JPushInterface.setDebugMode(true)
            JPushInterface.init(this)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // SCREEN_ORIENTATION_LOCKED keeps the screen in its current rotation; game exits below
        // request portrait first and then lock again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        // With no stored token, or after the user chose to skip local authentication, old WebView
        // cookies are removed so no earlier web session carries over.
        if (UserPref.read("SKIP_BIOMETRIC", false) == true || UserPref.read("ACCESS_TOKEN", null) == null) {
            clearCookies()
        }
        // Fills access.token from UserPref before the floating-button options and loadUrl read it.
        updateToken()
        WebViewMode.init()
        authFragment = supportFragmentManager.findFragmentById(R.id.authButtonMain) as LocalAuthButton
        initOneSignal()
        setupFAB()

        // Must run before initiateWebView, which passes isWifiCon to the WebView setup.
        checkConnectState(this@MainActivity)
        initiateWebView()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, filter)


        try {
            // If the lookup fails, appVersion stays null and checkOptionalVersionUpgrade does
            // nothing.
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        authFragment?.setAuthButtonEventListener(object: LocalAuthButton.AuthButtonEventListener {
            override fun onAuthDone(result: LocalAuthButton.BioAuthResult) {
                when (result) {
                    LocalAuthButton.BioAuthResult.SUCCESS -> {
                        // A success after an earlier skip sets ACCESS_TOKEN_UPDATED, which the
                        // first branch of loadUrl(Boolean) reads and then resets.
                        if(UserPref.read("SKIP_BIOMETRIC", false) == true) {
                            UserPref.write("ACCESS_TOKEN_UPDATED", true)
                            UserPref.write("SKIP_BIOMETRIC", false)
                        }
                        UserPref.write("KEEP_LOGGED_IN", true)
                        UserAuth.loginUser(this@MainActivity)
                        findViewById<LinearLayout>(R.id.authViewMain).visibility = View.INVISIBLE
                    }
                    else -> {}
                }
            }

            override fun onTextButtonClicked() {
                // Skipping wipes all user preferences and records SKIP_BIOMETRIC, so the next
                // onCreate also clears cookies.
                UserPref.clearAll()
                UserPref.write("SKIP_BIOMETRIC", true)
                findViewById<LinearLayout>(R.id.authViewMain).visibility = View.INVISIBLE
            }
        })



        // Does the same work as the payment-mode branch of onBackPressed.
        findViewById<ImageButton>(R.id.toolbarBack).setOnClickListener {
            findViewById<CardView>(R.id.mainToolbar).visibility = View.GONE
            CommonWebView.chromeWebViewClose()
            isPaymentMode = false
        }
        
        // The cache is cleared when the configured reset timestamp is newer than the stored one,
        // or when more than resetCacheInterval seconds have passed. For example, with interval
        // 86400, stored 1000 and now 90000, the gap is 89000, so the cache is cleared and 90000 is
        // stored.
        if (AppConfig.resetCacheTimestamp > 0 || AppConfig.resetCacheInterval > 0) {
            val currentTimestamp = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // Works in seconds since the epoch; Math.toIntExact throws on int overflow, while
                // the older-API path truncates instead.
                Math.toIntExact(System.currentTimeMillis() / 1000)
            } else (System.currentTimeMillis() / 1000).toInt()
            val clearCacheTimestamp = SettingPref.read("CLEAR_CACHE_TIMESTAMP", 0)!!
            if ((AppConfig.resetCacheTimestamp > clearCacheTimestamp) || ((currentTimestamp - clearCacheTimestamp) > AppConfig.resetCacheInterval)) {
                CommonWebView.clearAllWebViewCache()
                SettingPref.write("CLEAR_CACHE_TIMESTAMP", currentTimestamp)
            }
        }

        // A launch URI goes to the deep-link handler; otherwise the start page is chosen by
        // loadUrl(false).
        val newDeepLink = intent.dataString
        if (newDeepLink != null) {
            CustomURLUtil.handleLineDeepLink(newDeepLink, this@MainActivity, false)
        } else {
            loadUrl(false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        CommonWebView.getMainWebViewData()!!.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        CommonWebView.getMainWebViewData()!!.restoreState(savedInstanceState)
    }

    /**
     * After closing payment mode, only the first matching case runs: live chat, nested game, promo
     * modal, game mode, other mode, web history, promo popup, bank QR, a non-home page, and
     * finally the default exit. A NullPointerException from any of the forced unwraps lands in the
     * catch, which redirects home.
     */
    override fun onBackPressed() {
        try {
            // Only the last path segment is compared; for example, a URL ending in "/home" gives
            // "home".
            val currentUrl = CommonWebView.getMainWebViewData()!!.url?.split("/")?.last()
            val backLogin = getLastPageUrl()?.split("/")?.last()
            // Being on home with login as the last page blocks the history step, so back does not
            // return to the login form.
            val isChangeBack = currentUrl != null && backLogin != null && currentUrl == "home" && backLogin == "login"

            if (isPaymentMode) {
                findViewById<CardView>(R.id.mainToolbar).visibility = View.GONE
                CommonWebView.chromeWebViewClose()
                isPaymentMode = false
            }

            selectedLang = "${SettingPref.read("CURRENT_LANGUAGE", "")}"

            if (CommonWebView.getNavigatePath() != "" || CommonWebView.getNavigatePath() != null) {
                CommonWebView.setNavigatePath(null)
            }
            if (isLiveChatWidgetPopUp) CommonWebView.mainWebViewMinimizeLiveChat()
            else if (isInNestedGame) quitNestedGame()
            else if (promoModalPopUp) {
                    promoModalPopUp = false
                    val url = CommonWebView.getMainWebViewData()!!.url
                    // A promotion detail page (URL containing promoId=) goes back to the promotion
                    // list with history cleared; any other page in the promo modal is reloaded.
                    if (url != null && url.contains("promoId=")) {
                        setShouldClearHistory(true)
                        CommonWebView.getMainWebViewData()!!.loadUrl("${AppConfig.getAppDomain()}promotion")
                    } else {
                        CommonWebView.mainWebViewReload()
                    }
                }
            else if (WebViewMode.getWebViewMode() == WebViewMode.GAME_MODE) {
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                CommonWebView.mainWebViewExitGameLauncher(this@MainActivity)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
            }else if(WebViewMode.getWebViewMode() == WebViewMode.OTHER_MODE){
                CommonWebView.chromeWebViewClose()
                WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
            } else if ((CommonWebView.getMainWebViewData()!!.canGoBack() || CommonWebView.getChromeWebViewData()?.canGoBack() == true)
                && !isChangeBack && !inBankQR && !currentUrl!!.contains("home")){
                if ("${CommonWebView.getMainWebViewData()!!.url}" == "https://web.brand.example/m") super.onBackPressed()
                else if (!backLogin!!.contains(selectedCategory) && backLogin.contains("home?category=")) {
                    CommonWebView.mainWebViewRedirectHome(this@MainActivity)
                }
                else {
                    findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                    CommonWebView.getMainWebViewData()!!.goBack()
                    WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
                }
            }else if (isPromoPopUp) {
                CommonWebView.chromeWebViewClose()
                isPromoPopUp = false
            } else if (inBankQR) {
                setShouldClearHistory(true)
                CommonWebView.getMainWebViewData()?.loadUrl("${AppConfig.getAppDomain()}myaccount/deposit")
            }else if (currentUrl != null && !currentUrl.contains("home") && !getLastPageUrl()!!.contains("web.brand.example") && currentUrl != "?category="){
                if (getLastPageUrl()!!.contains("/home") || getLastPageUrl() == "${AppConfig.apiDomain}/") {
                    super.onBackPressed()
                } else {
                    setShouldClearHistory(true)
                    CommonWebView.mainWebViewRedirectHome(this@MainActivity)
                }
            } else super.onBackPressed()
        }
        catch (e : NullPointerException) {
            CommonWebView.mainWebViewRedirectHome(this@MainActivity)
        }
    }

    /**
     * Starts SplashActivity in a new task and then ends the process, so every in-memory singleton
     * starts fresh on relaunch.
     */
    private fun restartApp(context: Activity) {
        val intent = Intent(context, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        context.finish()
        Runtime.getRuntime().exit(0)
    }

    fun goBack() {
        // Posting to the main WebView queues the close on the UI thread after any pending view
        // work.
        CommonWebView.getMainWebViewData()!!.post { 
            CommonWebView.chromeWebViewClose()
            WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
        }
    }

    /**
     * Preferences are read right away; the choice of page runs later, inside the posted block. If
     * a username, a token and the ACCESS_TOKEN_UPDATED flag are all present, the page loads with
     * the token and the flag is reset so later calls do not repeat it. Otherwise the intent's
     * "load" extra picks a page, with "myAcc" mapped to "myAccount"; a missing extra becomes the
     * text "null" and falls through to checkNavigationPath.
     */
    fun loadUrl(noHistory : Boolean) {
        val username = UserPref.read("USERNAME", null)
        val tokenUpdated = UserPref.read("ACCESS_TOKEN_UPDATED", false)
        CommonWebView.getMainWebViewData()?.post {
            if (noHistory)
                access.shouldClearHistory = true

            when {
                username != null && access.token != null && tokenUpdated!! -> {
                    UserPref.write("ACCESS_TOKEN_UPDATED", false)
                    CommonWebView.mainWebViewLoadUrl(access.token ?: return@post, username)
                }
                
                else -> {
                    when (val currPage = "${intent.getStringExtra("load")}"){
                        "withdraw"->{
                            CommonWebView.loadIntoPages(currPage)
                        }
                        "promotion"->{
                            CommonWebView.loadIntoPages(currPage)
                        }
                        "myAcc"->{
                            CommonWebView.loadIntoPages("myAccount")
                        }
                        "transfer"->{
                            CommonWebView.loadIntoPages(currPage)
                        }
                        "deposit"->{
                            CommonWebView.loadIntoPages(currPage)
                        }
                        else -> {
                            CommonWebView.checkNavigationPath()

                        }
                    }

                }
            }
        }
    }

    /**
     * Always clears history. It loads nothing when no username is stored, and updateToken runs
     * immediately rather than inside the posted block.
     */
    fun loadUrl(token: String) {
        val username = UserPref.read("USERNAME", null)
        CommonWebView.getMainWebViewData()?.post {
            access.shouldClearHistory = true
            if (username != null)
                CommonWebView.mainWebViewLoadUrl(token,username)
        }
        updateToken()
    }

    fun setupFAB() {
        // Each layout change of the WebView makes the FAB measure the screen again.
        findViewById<WebView>(R.id.webView).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            findViewById<FAB>(R.id.fab).getScreenDimensions()
        }
        findViewById<FAB>(R.id.fab).initializeFabPosition(FabPosition.CENTER_RIGHT)

        //To customize the options, add one FabOptionData per option with its image name
        val fabOptionsData = arrayOf(
            FabOptionData("@drawable/icon_deposit") {
                // With a token, the deposit page goes through the JWT check; with no token,
                // fabOpenDialog is called, and it shows the login prompt.
                _ ->
                    access.token?.let {
                        UserAuth.checkUserJWT(this, it, PAGE_DEPOSIT)
                    } ?: fabOpenDialog(PAGE_DEPOSIT)
            },
            FabOptionData("@drawable/icon_game_reload") { _ ->
                findViewById<FAB>(R.id.fab).hideMenu()
                CommonWebView.mainWebViewReload()
            },
            FabOptionData("@drawable/icon_game_fund") { _ ->
                access.token?.let {
                    UserAuth.checkUserJWT(this, it, PAGE_TRANSFER)
                } ?: fabOpenDialog(PAGE_TRANSFER)
            },
            FabOptionData("@drawable/icon_game_back") { _ ->
                if (isInNestedGame && (CommonWebView.initialGameUrl != "" && CommonWebView.initialGameUrl != null ||
                    CommonWebView.openGameUrl != "" && CommonWebView.openGameUrl != null)) {
                    findViewById<FAB>(R.id.fab).hideMenu()
                    quitNestedGame()
                }

                else {
                    findViewById<FAB>(R.id.fab).hideMenu()
                    WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
                    findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                    CommonWebView.mainWebViewExitGameLauncher(this)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                }
            },
            FabOptionData("@drawable/icon_game_home") { _ ->
                findViewById<FAB>(R.id.fab).hideMenu()
                WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
                CommonWebView.mainWebViewRedirectHome(this)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
            },
        )

        findViewById<FAB>(R.id.fab).setupFabOptions(fabOptionsData)
    }


    /**
     * With no token, only the login prompt appears. Any page containing "transfer" opens the
     * transfer category and every other page opens deposit. DIALOG_MODE is set after the dialog is
     * shown.
     */
    fun fabOpenDialog(page:String){
        if(access.token != null){
            findViewById<FAB>(R.id.fab).hideMenu()
            val dialogFragment = FullscreenDialog.newInstance()
            val bundle = Bundle()
            if(page.contains(PAGE_TRANSFER)){
                bundle.putString("Category", PAGE_TRANSFER)
            }else{
                bundle.putString("Category", PAGE_DEPOSIT)
            }
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            dialogFragment.arguments = bundle
            dialogFragment.show(supportFragmentManager, "tag")
            WebViewMode.setWebViewMode(WebViewMode.DIALOG_MODE)
        }else{
            alertLogin()
        }
    }

    fun dismissFAB(){
        findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
        findViewById<FAB>(R.id.fab).hideMenu()
    }

    fun alertLogin() {
        // Users who chose to stay logged in are logged in through the chrome WebView instead of
        // seeing the dialog.
        if (UserPref.read("KEEP_LOGGED_IN", false) == true ) {
            UserAuth.loginChromeUser(this)
        }
        else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getText(R.string.login_alert))
            // Dismissing the dialog leaves game mode if it is active, hides the FAB and closes the
            // chrome WebView through goBack.
            builder.setNegativeButton(resources.getText(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                if (WebViewMode.getWebViewMode() == WebViewMode.GAME_MODE) {
                    CommonWebView.mainWebViewExitGameLauncher(this)
                    WebViewMode.setWebViewMode(WebViewMode.NORMAL_MODE)
                }
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                findViewById<FAB>(R.id.fab).hideMenu()
                goBack()
            }
            builder.create().show()
        }
    }

    fun authenticateUser() {
        if (authFragment?.canAuthenticateLocally("Main")!!) {
            authFragment?.authenticateUser()
        }
    }

    fun checkOptionalVersionUpgrade() {
        if (appVersion != null) {
            // Hands the installed version and the configured latest and minimum versions to
            // VersionUpdateUtil, which decides what to do.
            VersionUpdateUtil.checkVersionUpdate(this, MyApp.applicationContext(), appVersion!!, AppConfig.latestAppVersion, AppConfig.minAppVersion)
        }
    }

    fun initOneSignal() {
        // The ID is looked up by member currency, or by country when no currency is stored. String
        // interpolation turns a null lookup into "null", which the check below treats as having no
        // ID.
        val currency = UserPref.read("MEMBER_CURRENCY", null)
        val country = SettingPref.read("COUNTRY", null)
        var oneSignalID = ""
        if(currency != null) {
            oneSignalID = "${AppConfig.getOneSignalID(currency)}"
        }else{
            oneSignalID = "${AppConfig.getOneSignalID("${country}")}"
        }
        if (oneSignalID != "null") {
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
            Log.d("SP2 oneSignalID", oneSignalID)
            OneSignal.initWithContext(this)
            OneSignal.setAppId(oneSignalID)
        }
    }

    fun initPushy() {
        val currency = UserPref.read("MEMBER_CURRENCY", null)
        // Registration runs only when Pushy is enabled in AppConfig and a member currency is
        // stored.
        if (AppConfig.pushyEnabled) {
            if (currency != null && (!Pushy.isRegistered(this@MainActivity) || Pushy.isRegistered(this@MainActivity))) {
                RegisterForPushNotificationsAsync(this@MainActivity, applicationContext, currency).execute()
            }
        }
    }

    fun directToSettingPage() {
        startActivity(
            Intent(
                this,
                SettingActivity::class.java
            )
        )
    }

    fun shareReferralInfo(info : String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, info)
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    fun showToolbar() {
        findViewById<CardView>(R.id.mainToolbar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mainToolbarTitle).text = resources.getText(R.string.deposit)
        // Sets payment mode, which the toolbar back button and onBackPressed then undo.
        isPaymentMode = true
    }

    private fun clearCookies() {
        // Removes every WebView cookie, not only this site's.
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
    }

    fun pageReload() {
        // Reloads with history cleared through the same page choice as the first load.
        loadUrl(true)
    }

    fun updateToken() {
        // Called at launch and after each token login. When a navigation path is pending,
        // checkNavigationPath runs again after 3000 ms on the calling thread's looper.
        access.token = UserPref.read("ACCESS_TOKEN", null)
        if (CommonWebView.getNavigatePath() != null) {
            Handler().postDelayed({
                CommonWebView.checkNavigationPath()
            }, 3000)
        }
    }

    fun createImageFile(): File? {
        var imageFile: File? = null
        val imageStorageDir =
                application.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The timestamp becomes the file-name prefix, and createTempFile adds a unique suffix and
        // ".jpg". On IOException both the returned file and mCameraPhotoPath are null.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        try {
            imageFile = File.createTempFile(timeStamp, ".jpg", imageStorageDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        access.mCameraPhotoPath = imageFile?.let { Uri.fromFile(it).toString() }
        return imageFile
    }
    /**
     * Looks only at the Wi-Fi network's state, compared as the text "CONNECTED"; mobile data
     * counts as not connected.
     */
    private fun checkConnectState(mainActivity:MainActivity): Boolean {
        val connectivityManager = mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if ("${netInfo?.state}" == "CONNECTED") {
            isWifiCon = true
            return true
        }
        isWifiCon = false
        return false
    }

    fun setLastPageUrl(lastPageUrl: String){
        access.lastPageUrl = lastPageUrl
    }
    fun getLastPageUrl(): String? {
        return access.lastPageUrl
    }

    fun setMUploadMessage(data : ValueCallback<Array<Uri>> ?){
        access.mUploadMessage = data
    }
    fun setShouldClearHistory(shouldClearHistory : Boolean){
        access.shouldClearHistory = shouldClearHistory
    }
    fun setMCameraPhotoPath(photoPath: String){
        access.mCameraPhotoPath = photoPath
    }
    fun getShouldClearHistory() : Boolean{
        return access.shouldClearHistory
    }
    fun getMCameraPhotoPath() : String ?{
        return access.mCameraPhotoPath
    }

    override fun onResume() {
        super.onResume()

        CommonWebView.getChromeWebViewData()?.apply {
            onResume()
            // A URL that is null, or that contains the text "null", makes the WebView load the URL
            // saved in onPause, or the app domain when none was saved.
            if("${CommonWebView.getChromeWebViewData()?.url}".contains("null") || CommonWebView.getChromeWebViewData()?.url == null) {
                val chromeUrl = SettingPref.read("CHROME_WEB_URL", AppConfig.getAppDomain())
                if (chromeUrl != null) {
                    CommonWebView.getChromeWebViewData()?.loadUrl(chromeUrl)
                }
            }
        }
        CommonWebView.getMainWebViewData()?.onResume()
        // resumeTimers undoes the pauseTimers call in onPause; it applies to all WebViews, not
        // only this one.
        CommonWebView.getMainWebViewData()?.resumeTimers()
        if("${CommonWebView.getMainWebViewData()?.url}".contains("null") || CommonWebView.getMainWebViewData()?.url == null) {
            val webUrl = SettingPref.read("CURRENT_WEB_URL", AppConfig.getAppDomain())
            if (webUrl != null) {
                CommonWebView.getMainWebViewData()?.loadUrl(webUrl)
            }
        }
        // A stored token is checked each time the main screen comes to the front.
        UserPref.read("ACCESS_TOKEN", null)?.let { UserAuth.checkUserJWTSession(this, it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }

    override fun onPause() {
        super.onPause()
        // The URL is stored through interpolation, so a missing URL is saved as the text "null";
        // onResume reads it back.
        SettingPref.write("CURRENT_WEB_URL", "${CommonWebView.getMainWebViewData()?.url}")

        CommonWebView.getChromeWebViewData()?.let {
            it.onPause()
            SettingPref.write("CHROME_WEB_URL", "${it.url}")
        }

        CommonWebView.getMainWebViewData()?.apply {
            onPause()
            // pauseTimers stops JavaScript timers for every WebView in the process, so the chrome
            // WebView pauses here as well.
            pauseTimers()
        }
    }

    fun updateLang(lang:String) {
        val localeHelper = LocaleHelper()
            // Sets the locale on this activity; it does not recreate the activity or reload the
            // page.
            localeHelper.setLocale(this@MainActivity, lang)
    }

    override fun attachBaseContext(newBase: Context) {
        val localeHelper = LocaleHelper()
        // The stored language is applied before the base context attaches, so resources load in
        // that language from the start.
        localeHelper.setLocale(newBase, localeHelper.getLanguage(newBase))
        super.attachBaseContext(localeHelper.onAttach(newBase))
    }

    fun intentLiveChat(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // Hands the URL to whichever app handles ACTION_VIEW, outside this WebView.
        intent.data = android.net.Uri.parse(url)
        startActivity(intent)
    }

    //Generate webView and initiate
    private fun initiateWebView() {
        val loadingIndicator: LoadingIndicator = findViewById(R.id.loadingIndicator)
        val fab: FAB = findViewById(R.id.fab)
        // Passes the current upload callback and Wi-Fi flag by value; at onCreate the callback is
        // still null.
        CommonWebView.initialMainWebView(this, loadingIndicator, fab, access.mUploadMessage, isWifiCon)
    }

    // Function to hide system bars
    fun hideSystemBars() {
        val controller: WindowInsetsControllerCompat? = ViewCompat.getWindowInsetsController(window.decorView)

        // Check for null to prevent NPE
        controller ?: return

            // Only the navigation bar is hidden; a swipe shows it for a while and then it hides
            // again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    // Function to show system bars
    fun showSystemBars() {
        val controller: WindowInsetsControllerCompat? = ViewCompat.getWindowInsetsController(window.decorView)

        // Check for null to prevent NPE
        controller ?: return

            controller.show(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * GAME_MODE is restored, and openGameUrl takes precedence over initialGameUrl. initialGameUrl!!
     * throws if neither is set.
     */
    fun quitNestedGame(){
        isInNestedGame = false
        WebViewMode.setWebViewMode(WebViewMode.GAME_MODE)
        if (CommonWebView.openGameUrl != null && CommonWebView.openGameUrl != ""){
            CommonWebView.mainWebViewLoadUrl(CommonWebView.openGameUrl!!)
        }
        else CommonWebView.mainWebViewLoadUrl(CommonWebView.initialGameUrl!!)
        // Hides the navigation bar again for the game screen.
        hideSystemBars()
    }
}

fun Activity.installAPK(uri: Uri) {
    // Clears the optional-download flag before the install starts; a failed launch is only logged.
    SettingPref.write("OPTIONAL_APK_DOWNLOAD", false)
    val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)

    installIntent.data = uri
    // NEW_TASK is required because the install is started from the application context, not an
    // activity.
    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Lets the installer read the content URI it is given.
    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    try {
        MyApp.applicationContext().startActivity(installIntent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}

fun Activity.sendDeviceModel(userToken : String) {
    if ("srw" == "kw8") {
        // Waits 10 seconds, ignoring each tick, and then sends the device model once.
        object : CountDownTimer(10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                //Device model request
                val deviceModelRequest = DeviceModelRequest()
                // Sends text of the form "Android <release>; <model>".
                deviceModelRequest.userAgent = "Android ${Build.VERSION.RELEASE}; ${Build.MODEL}"
                val retrofitInstance = RetrofitClient.retrofitInstance
                val apiDeviceModel = retrofitInstance?.create(Api::class.java)
                // Sends the user token as a Bearer authorization along with the configured
                // fingerprint and random code; either result is only logged.
                val call = apiDeviceModel?.postDeviceModel("Bearer $userToken", AppConfig.fingerprint, AppConfig.randomCode, deviceModelRequest)
                call?.enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            println("Successful update the device model")
                        }
                    }
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        System.err.println(t.message)
                    }
                })
            }
        }.start()
    }
}
