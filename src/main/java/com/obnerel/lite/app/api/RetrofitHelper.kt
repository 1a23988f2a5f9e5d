/*
 * Wraps its own Api, built with 120-second timeouts, and turns each enqueued raw-body call into
 * one of two callback methods. apiCall hands the call to Retrofit's queue. Status 200 goes to
 * onSuccess with the whole Response, any other status goes to onError with the body text, and a
 * failure with no response goes to onError with code -1. Each helper owns a client and Api that
 * are separate from RetrofitClient's shared instance.
 */
package com.obnerel.lite.app.api

import android.accounts.NetworkErrorException

import com.obnerel.lite.app.utils.AppConfig

import java.io.IOException
import java.net.UnknownHostException
import java.text.ParseException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit Helper Call Class
 */
class RetrofitHelper constructor() {
    private val gsonAPI: Api
    /**
     * The latest apiCall's callback. Each call still in flight reports to the callback it was
     * given, not to this one.
     */
    private var connectionCallback: ConnectionCallBack? = null
    /**
     * Calls built here can go to apiCall only if they return Call<ResponseBody>, and among the Api
     * methods only getBiometric does.
     */
    fun api(): Api {
        return gsonAPI
    }

    /**
     * Returns at once; the callback runs later on Retrofit's callback executor, which on Android
     * is the main thread.
     */
    fun apiCall(call: Call<ResponseBody>, callback: ConnectionCallBack) {
        connectionCallback = callback
        call.enqueue(object : Callback<ResponseBody> {
            // This call's own callback: the lines below read it, not the helper's latest one.
            private val connectionCallback: ConnectionCallBack? = callback

            override fun onResponse(call:
                                    Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only exactly 200 counts as success, so 201 or 204 take the error path and are
                // read from body(), since errorBody() is null for 2xx.
                if (response.code() == 200) {
                    connectionCallback?.onSuccess(response)
                } else {
                    try {
                        // An HTTP error's text is in errorBody(); another 2xx keeps it in body().
                        // string() consumes the body, so it can be read only once.
                        val errorMessage = (response.errorBody() ?: response.body())?.string()
                        // If no body text can be read, neither callback fires for this response.
                        if (connectionCallback != null && errorMessage != null)
                            connectionCallback!!.onError(
                                response.code(),
                                errorMessage
                            )
                    } catch (e: IOException) {
                        // Reading the body can throw, and the exception's message, when it has
                        // one, is reported with the HTTP status.
                        e.printStackTrace()
                        val message = e.message
                        if (null != message) {
                            connectionCallback!!.onError(response.code(), message)
                        }
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        if (connectionCallback != null) {
                            val ex = e.message
                            if (null != ex) {
                                connectionCallback!!.onError(response.code(), ex)
                            }
                        }
                    }
                }
            }

            // Runs when no HTTP response arrived, for example on a DNS, connection or timeout
            // failure, and reports code -1.
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                var message: String? = null

                // The specific types are tested before Exception because each of them is an
                // Exception and would otherwise get the generic branch; a Throwable that is not an
                // Exception yields null.
                message = if (error is NetworkErrorException) {
                    "Please check your internet connection"
                } else if (error is ParseException) {
                    "Parsing error ! Please try again after some time!!"
                } else if (error is TimeoutException) {
                    "Connection TimeOut! Please check your internet connection"
                } else if (error is UnknownHostException) {
                    "Please check your internet connection and try later"
                } else if (error is Exception) {
                    error.message
                } else {
                    null
                }
                // A null message means the failure reaches no callback.
                if (connectionCallback != null && message != null) connectionCallback!!.onError(
                    -1,
                    message
                )
            }
        })
    }

    /**
     * onSuccess gets the full Response so the caller reads the body itself; onError gets the HTTP
     * status, or -1 when the request never got a response.
     */
    interface ConnectionCallBack {
        fun onSuccess(body: Response<ResponseBody>?)
        fun onError(code: Int, error: String?)
    }

    /**
     * Initialization Retrofit builder
     */
    init {
        // The default client is copied through newBuilder, with only the connect, read and write
        // timeouts changed to 120 seconds each.
        val client = OkHttpClient()
        val builder = Retrofit.Builder().baseUrl(AppConfig.apiDomain)
            .client(
                client.newBuilder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
        // Every Api path starts with "/", so it resolves from the domain root and drops any path
        // part of the base URL.
        gsonAPI = builder.build().create(
            Api::class.java
        )
    }
}
