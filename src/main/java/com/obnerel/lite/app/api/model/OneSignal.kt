package com.obnerel.lite.app.api.model

import com.google.gson.annotations.SerializedName

/**
 * Keys are lower-case currency codes, unlike Domain's upper-case country codes; each wraps one
 * app-id.
 */
class OneSignal (
    myr:OneSignalCountryID,
    idr:OneSignalCountryID,
    thb:OneSignalCountryID,
    vnd:OneSignalCountryID,
    sgd:OneSignalCountryID,
    usd:OneSignalCountryID,
    aud:OneSignalCountryID,
    php:OneSignalCountryID
) {
    @SerializedName("myr")
    var Myr:OneSignalCountryID = myr
    @SerializedName("idr")
    var Idr:OneSignalCountryID = idr
    /**
     * The space before the parentheses is legal; the key is still "thb".
     */
    @SerializedName ("thb")
    var Thb:OneSignalCountryID = thb
    @SerializedName("vnd")
    var Vnd:OneSignalCountryID = vnd
    @SerializedName("sgd")
    var Sgd:OneSignalCountryID = sgd
    @SerializedName("usd")
    var Usd:OneSignalCountryID = usd
    @SerializedName("aud")
    var Aud:OneSignalCountryID = aud
    @SerializedName("php")
    var Php:OneSignalCountryID = php
}
