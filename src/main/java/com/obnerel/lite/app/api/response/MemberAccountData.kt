/*
 * Account response carrying the biometric flag and the currency, both as strings.
 */
package com.obnerel.lite.app.api.response

import com.google.gson.annotations.SerializedName

class MemberAccountData(
    @SerializedName("bioEnabled") val bioEnabled: String,
    @SerializedName("currency") val currency: String
)
