/*
 * Login request body. SerializedName maps the Kotlin flag names onto the "is"-prefixed JSON keys,
 * the booleans default to false and the strings default to null.
 */
package com.obnerel.lite.app.api.request

import com.google.gson.annotations.SerializedName

class LoginRequest {
    @SerializedName("isAgent")
    var agent: Boolean = false
    @SerializedName("isAffiliate")
    var affiliate: Boolean = false
    var rememberMe: Boolean = false
    @SerializedName("isVipLogin")
    var vipLogin: Boolean = false
    var encrypted: String? = null
    var merchantCode: String? = null
    var login: String? = null
    var password: String? = null
    constructor()
}
