/*
 * Declares the Retrofit endpoints called against the configured API domain: two uncached JSON
 * settings reads, plus member calls for login, biometric status and device info. Each method only
 * builds a Call; the caller must enqueue or execute it. Headers passed as null are left out of the
 * request by Retrofit, and @Body values are serialized by whatever converter the building Retrofit
 * has.
 */
package com.obnerel.lite.app.api

import com.obnerel.lite.app.api.request.BiometricRequest
import com.obnerel.lite.app.api.request.DeviceModelRequest
import com.obnerel.lite.app.api.request.LoginRequest
import com.obnerel.lite.app.api.response.ConfigData
import com.obnerel.lite.app.api.response.GameLauncherData
import com.obnerel.lite.app.api.response.LoginData

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT

interface Api {
    /**
     * no-cache makes any cached copy be revalidated with the server instead of reused as is.
     */
    @GET("/public/html/app.json")
    @Headers("Cache-control: no-cache")
    fun getGetConfigData(): Call<ConfigData?>

    @GET("/public/html/settings/launch-game-url.json")
    @Headers("Cache-control: no-cache")
    fun getGetGameLauncherUrl(): Call<GameLauncherData?>


    /**
     * Only this method returns a raw ResponseBody, so it is the one that fits
     * RetrofitHelper.apiCall; postBiometric writes the same path.
     */
    @GET("/cashmarket/api/member/bio-enabled")
    fun getBiometric(
        @Header("Referer") referer: String?,
        @Header("request-id") requestId: String?,
        @Header("request-code") requestCode: String?,
        @Header("Authorization") token: String?
    ): Call<ResponseBody>

    /**
     * Unlike the member calls, this one carries no Authorization header, and Gson parses its body
     * into LoginData.
     */
    @POST("/cashmarket/api/public/portal-authenticate-simplify")
    fun postLogin(
        @Header("Referer") referer: String?,
        @Header("request-id") requestId: String?,
        @Header("request-code") requestCode: String?,
        @Body request: LoginRequest
    ): Call<LoginData>


    /**
     * Call<Void> drops any response body, so the caller learns only the status.
     */
    @POST("/cashmarket/api/member/bio-enabled")
    fun postBiometric(
        @Header("Referer") referer: String?,
        @Header("request-id") requestId: String?,
        @Header("request-code") requestCode: String?,
        @Header("Authorization") token: String?,
        @Body request: BiometricRequest
    ): Call<Void>

    /**
     * This sends a PUT whatever the method is named, and its token comes before the request
     * headers, unlike the other member calls.
     */
    @PUT("/cashmarket/api/member/member-device-info")
    fun postDeviceModel(
        @Header("Authorization") token: String?,
        @Header("request-id") requestId: String?,
        @Header("request-code") requestCode: String?,
        @Body request: DeviceModelRequest?
    ): Call<Void>

}
