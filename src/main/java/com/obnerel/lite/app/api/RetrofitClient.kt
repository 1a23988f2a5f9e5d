/*
 * Lazily builds one Retrofit with Gson conversion on the API domain and hands back that same
 * instance on every later access.
 */
package com.obnerel.lite.app.api

import com.obnerel.lite.app.utils.AppConfig

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private var retrofit: Retrofit? = null
    /**
     * Copied once when the object initializes, so a later change to AppConfig.apiDomain never
     * reaches this client.
     */
    private val BASE_URL = AppConfig.apiDomain

    val retrofitInstance: Retrofit
        get() {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit!!
        }
}
