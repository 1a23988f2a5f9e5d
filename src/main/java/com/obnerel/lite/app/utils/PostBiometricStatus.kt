/*
 * Sends the user's biometric setting to the server asynchronously, authorised with the user's
 * bearer token. The outcome is only printed, and nothing is returned to the caller.
 */
package com.obnerel.lite.app.utils

import com.obnerel.lite.app.api.Api
import com.obnerel.lite.app.api.RetrofitClient
import com.obnerel.lite.app.api.request.BiometricRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PostBiometricStatus {

    /**
     * Includes the trailing space so that the header reads Bearer followed by the token.
     */
    private const val BEARER = "Bearer "
    fun postStatus(status: String, userToken: String) {
        val request = BiometricRequest()
        request.bioEnabled = status
        // A null Retrofit instance leaves the call null, so nothing is sent and no callback runs.
        val postStatus =
            RetrofitClient.retrofitInstance?.create(Api::class.java)?.postBiometric("${AppConfig.currentDomain }/app/android", AppConfig.fingerprint, AppConfig.randomCode, BEARER + userToken, request)
        postStatus?.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if(response.isSuccessful) {
                    println("Successful update the biometric")
                }
            }
            override fun onFailure(call: Call<Void>, t: Throwable) {
                System.err.println(t.message)
            }
        })
    }
}
