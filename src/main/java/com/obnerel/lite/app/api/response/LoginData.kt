/*
 * Login response that maps idToken to token and usrpwd to pwd.
 */
package com.obnerel.lite.app.api.response

import com.google.gson.annotations.SerializedName

class LoginData(
    @SerializedName("idToken")
    var token: String,
    @SerializedName("usrpwd")
    var pwd: String
)
