/*
 * Logs the user in again with the credentials kept in UserPref, and checks whether a stored JWT is
 * still accepted. Each login entry point builds the same LoginRequest and posts it through the
 * Retrofit Api, using the domain, fingerprint and randomCode from AppConfig. On a successful
 * response that carries a token, the token is stored as ACCESS_TOKEN and the device model is sent.
 * The KEEP_LOGGED_IN and BIOMETRIC flags decide between logging in again and clearing all
 * preferences. The JWT checks call getBiometric with a Bearer header and react to a rejected
 * token.
 */
package com.obnerel.lite.app.api

import android.app.ProgressDialog
import com.obnerel.lite.app.MainActivity
import com.obnerel.lite.app.SplashActivity
import com.obnerel.lite.app.sendDeviceModel
import com.obnerel.lite.app.api.request.LoginRequest
import com.obnerel.lite.app.api.response.LoginData
import com.obnerel.lite.app.components.CommonWebView
import com.obnerel.lite.app.models.CustomUserAgent
import com.obnerel.lite.app.models.UserPref
import com.obnerel.lite.app.utils.AppConfig
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object UserAuth {
    /**
     * Prefixed to the raw token to form the authorization argument of getBiometric, so a token
     * "abc" is sent as "Bearer abc".
     */
    private const val BEARER = "Bearer "

    /**
     * Sent as the encrypted field of every LoginRequest built here.
     */
    private const val ENCRYPTED_TYPE = "string"

    /**
     * Both branches send the same request. When neither KEEP_LOGGED_IN nor BIOMETRIC is true, the
     * login runs only if a username and password are stored; otherwise all preferences are cleared
     * and the page reloads.
     */
    fun loginUser(mainActivity: MainActivity) {
        val progressDialog: ProgressDialog

        // Without "keep logged in" or biometrics, only log in again when credentials are stored
        if (UserPref.read("KEEP_LOGGED_IN", false) != true && UserPref.read("BIOMETRIC", false) != true) {

            if (UserPref.read("USERNAME", null) != null && UserPref.read("PASSWORD", null) != null) {

                // This non-cancelable dialog blocks the screen until a callback dismisses it. If
                // retrofitInstance is null, the ?. chain sends nothing and no callback runs.
                progressDialog = ProgressDialog.show(mainActivity, "Loading", "Loading...", true)
                progressDialog.setCancelable(false)

                val login = LoginRequest()
                login.login = UserPref.read("USERNAME", null)
                login.password = UserPref.read("PASSWORD", null)
                login.encrypted = ENCRYPTED_TYPE
                login.rememberMe = UserPref.read("KEEP_LOGGED_IN", false)!!
                login.vipLogin = false
                login.affiliate = false
                login.agent = false
                // merchantCode and the three false flags are fixed for every login sent from this
                // object.
                login.merchantCode = "srw"


                val apiService = RetrofitClient.retrofitInstance?.create(Api::class.java)

                // enqueue runs the call asynchronously, so loginUser returns before the result
                // arrives and all follow-up work happens in the callback.
                apiService?.postLogin(
                    AppConfig.currentDomain + "/app/android",
                    AppConfig.fingerprint,
                    AppConfig.randomCode,
                    login
                )?.enqueue(object :
                    Callback<LoginData> {
                    override fun onResponse(
                        call: Call<LoginData>,
                        loginResponse: Response<LoginData>
                    ) {
                        // Only a 2xx status with a non-null token in the body changes any state;
                        // any other status just dismisses the dialog.
                        if (loginResponse.isSuccessful) {

                            loginResponse.body()?.token?.let { token ->
                                with (mainActivity) {
                                    // The token is stored before loadUrl runs in the next block,
                                    // so code that reads ACCESS_TOKEN afterwards sees the new
                                    // value.
                                    UserPref.write("ACCESS_TOKEN", token)
                                    sendDeviceModel(token)
                                }
                            }

                            // body() returns the object that was already parsed, so this second
                            // let sees the same token as the block above.
                            loginResponse.body()?.token?.let { token ->
                                with(mainActivity) {
                                    loadUrl(token)
                                }
                            }
                        }
                        progressDialog.dismiss()
                    }

                    // A network or conversion failure only closes the dialog and leaves the stored
                    // preferences as they are.
                    override fun onFailure(call: Call<LoginData>, t: Throwable) {
                        progressDialog.dismiss()
                    }
                })
            } else {
                // With no credentials to replay, the session is reset and the page reloads without
                // sending a request.
                UserPref.clearAll()
                mainActivity.pageReload()
            }
        } else {
            // Users with keep-logged-in or biometrics are logged in again even if USERNAME or
            // PASSWORD is missing; the request is built from whatever read returns.
            progressDialog = ProgressDialog.show(mainActivity, "Loading", "Loading...", true)
            progressDialog.setCancelable(false)

            val login = LoginRequest()
            login.login = UserPref.read("USERNAME", null)
            login.password = UserPref.read("PASSWORD", null)
            login.encrypted = ENCRYPTED_TYPE
            login.rememberMe = UserPref.read("KEEP_LOGGED_IN", false)!!
            login.vipLogin = false
            login.affiliate = false
            login.agent = false
            login.merchantCode = "srw"


            val apiService = RetrofitClient.retrofitInstance?.create(Api::class.java)

            apiService?.postLogin(
                AppConfig.currentDomain + "/app/android",
                AppConfig.fingerprint,
                AppConfig.randomCode,
                login
            )?.enqueue(object :
                Callback<LoginData> {
                override fun onResponse(
                    call: Call<LoginData>,
                    loginResponse: Response<LoginData>
                ) {
                    if (loginResponse.isSuccessful) {

                        loginResponse.body()?.token?.let { token ->
                            with (mainActivity) {
                                UserPref.write("ACCESS_TOKEN", token)
                                sendDeviceModel(token)
                            }
                        }

                        loginResponse.body()?.token?.let { token ->
                            with(mainActivity) {
                                loadUrl(token)
                            }
                        }
                    }
                    progressDialog.dismiss()
                }

                override fun onFailure(call: Call<LoginData>, t: Throwable) {
                    progressDialog.dismiss()
                }
            })
        }
    }

    /**
     * Only KEEP_LOGGED_IN users are logged in again. authenticateUser is called on every path
     * (success, error status, network failure or the cleared-preferences branch), so the splash
     * screen moves on once a callback or the else branch runs.
     */
    fun loginUser(splashActivity: SplashActivity) {
        if (UserPref.read("KEEP_LOGGED_IN", false) == true) {

            val login = LoginRequest()
            login.login = UserPref.read("USERNAME", null)
            login.password = UserPref.read("PASSWORD", null)
            login.encrypted = ENCRYPTED_TYPE
            login.rememberMe = UserPref.read("KEEP_LOGGED_IN", false)!!
            login.vipLogin = false
            login.affiliate = false
            login.agent = false
            login.merchantCode = "srw"


            val apiService = RetrofitClient.retrofitInstance?.create(Api::class.java)

            apiService?.postLogin(
                AppConfig.currentDomain + "/app/android",
                AppConfig.fingerprint,
                AppConfig.randomCode,
                login
            )?.enqueue(object :
                Callback<LoginData> {
                override fun onResponse(
                    call: Call<LoginData>,
                    loginResponse: Response<LoginData>
                ) {
                    if (loginResponse.isSuccessful) {

                        loginResponse.body()?.token?.let { token ->
                            with (splashActivity) {
                                UserPref.write("ACCESS_TOKEN", token)
                                sendDeviceModel(token)
                            }
                        }

                        // Set on any 2xx response, even when the body has no token, so it marks a
                        // successful login rather than a new token.
                        UserPref.write("ACCESS_TOKEN_UPDATED", true)
                    }
                    splashActivity.authenticateUser()
                }

                override fun onFailure(call: Call<LoginData>, t: Throwable) {
                    splashActivity.authenticateUser()
                }
            })
        } else {
            UserPref.clearAll()
            splashActivity.authenticateUser()
        }
    }

    /**
     * Logs KEEP_LOGGED_IN users in again, then closes the Chrome web view and loads the main web
     * view. The main view gets the stored token and username when a response arrived, and no
     * arguments otherwise.
     */
    fun loginChromeUser(activity: MainActivity) {
        val progressDialog: ProgressDialog

        if (UserPref.read("KEEP_LOGGED_IN", false) == true) {
            progressDialog = ProgressDialog.show(activity, "Loading", "Loading...", true)
            progressDialog.setCancelable(false)

            val login = LoginRequest()
            login.login = UserPref.read("USERNAME", null)
            login.password = UserPref.read("PASSWORD", null)
            login.encrypted = ENCRYPTED_TYPE
            login.rememberMe = UserPref.read("KEEP_LOGGED_IN", false)!!
            login.vipLogin = false
            login.affiliate = false
            login.agent = false
            login.merchantCode = "srw"


            val apiService = RetrofitClient.retrofitInstance?.create(Api::class.java)

            apiService?.postLogin(
                AppConfig.currentDomain + "/app/android",
                AppConfig.fingerprint,
                AppConfig.randomCode,
                login
            )?.enqueue(object :
                Callback<LoginData> {
                override fun onResponse(
                    call: Call<LoginData>,
                    loginResponse: Response<LoginData>
                ) {
                    if (loginResponse.isSuccessful) {

                        loginResponse.body()?.token?.let { token ->
                            with (activity) {
                                UserPref.write("ACCESS_TOKEN", token)
                                sendDeviceModel(token)
                            }
                        }

                        UserPref.write("ACCESS_TOKEN_UPDATED", true)
                    }

                    // Runs for every HTTP response, error statuses included, so the Chrome view is
                    // closed either way.
                    CommonWebView.chromeWebViewClose()
                    // After an error status this is the token stored earlier, or "" if read falls
                    // back to its default; the main view is still loaded with it.
                    val accessToken = UserPref.read("ACCESS_TOKEN", "")

                    if (accessToken != null) {
                        val username = UserPref.read("USERNAME", "")
                        if (username != null) {
                            CommonWebView.mainWebViewLoadUrl(accessToken, username)
                        }
                    }
                    println("Running in UserAuth loginChromeUser")
                    // dismissFAB and the dialog dismissal run last, after the web views have been
                    // switched.
                    activity.dismissFAB()

                    progressDialog.dismiss()
                }

                override fun onFailure(call: Call<LoginData>, t: Throwable) {
                    CommonWebView.chromeWebViewClose()
                    // On a network failure the main view is loaded with no token or username.
                    CommonWebView.mainWebViewLoadUrl()
                    println("Running in onFailure UserAuth")
                    activity.dismissFAB()
                    progressDialog.dismiss()
                }
            })
        } else {
            // No dialog is shown on this path, so none needs dismissing.
            UserPref.clearAll()
            CommonWebView.chromeWebViewClose()
            CommonWebView.mainWebViewLoadUrl()
        }
    }

    /**
     * Checks the token against getBiometric on AppConfig.appDomains rather than currentDomain. A
     * 2xx response does nothing, a rejected token leads to a new login or a reset, and a network
     * failure only reloads the page.
     */
    fun checkUserJWTSession(mainActivity: MainActivity, token: String) {
        val apiService = RetrofitClient.retrofitInstance?.create(Api::class.java)

        println("Running token ")
        apiService?.getBiometric(
            AppConfig.appDomains + "/app/android",
            AppConfig.fingerprint,
            AppConfig.randomCode,
            BEARER + token
        )?.enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                println("Running response ${response.code()}")
                if (!response.isSuccessful) {
                    if (UserPref.read("KEEP_LOGGED_IN", false) == true || UserPref.read("BIOMETRIC", false) == true) {

                        // One of the two flags is true here, so loginUser(MainActivity) takes its
                        // else branch and logs in without checking for stored credentials.
                        loginUser(mainActivity)
                        println("Running checkUserJWTSession if")
                        mainActivity.dismissFAB()

                    } else {
                        // Neither flag is true in this branch, so the preferences are cleared
                        // before the user agent is rebuilt.
                        if (UserPref.read("BIOMETRIC", false) != true && UserPref.read("KEEP_LOGGED_IN", false) != true) {
                            UserPref.clearAll()
                        }

                        // The user agent is set up again and applied to the main web view before
                        // pageReload, so both calls have run when the page is requested again.
                        CustomUserAgent.init(mainActivity)

                        CommonWebView.mainWebViewReInitUserAgent()

                        mainActivity.pageReload()
                        println("Running checkUserJWTSession else")
                        mainActivity.dismissFAB()
                    }
                }
            }

            // A network failure reloads the page but leaves the preferences and the user agent
            // unchanged.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                mainActivity.pageReload()

            }
        })
    }

    /**
     * Runs the same token check on currentDomain and opens the FAB dialog for page only on a 2xx
     * response.
     */
    fun checkUserJWT(mainActivity: MainActivity, token: String, page: String) {
        val apiService = RetrofitClient.retrofitInstance?.create(Api::class.java)

        apiService?.getBiometric(
            AppConfig.currentDomain + "/app/android",
            AppConfig.fingerprint,
            AppConfig.randomCode,
            BEARER + token
        )?.enqueue(object :
            Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    mainActivity.fabOpenDialog(page)
                } else {
                    mainActivity.alertLogin() // anything other than success
                }
            }

            // A network failure is treated like a rejected token and shows the login alert.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                mainActivity.alertLogin()
            }
        })
    }
}
