/*
 * Maps a JSON object keyed by myr, idr, thb, vnd, sgd, usd, aud and php to eight
 * OneSignalCountryID values, each carrying one app-id string.
 */
package com.obnerel.lite.app.api.model

import com.google.gson.annotations.SerializedName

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
    /**
     * Each constructor argument only seeds its property, and SerializedName fixes the JSON key on
     * every field.
     */
    @SerializedName("myr")
    var myr:OneSignalCountryID = myr
    @SerializedName("idr")
    var idr:OneSignalCountryID = idr
    @SerializedName ("thb")
    var thb:OneSignalCountryID = thb
    @SerializedName("vnd")
    var vnd:OneSignalCountryID = vnd
    @SerializedName("sgd")
    var sgd:OneSignalCountryID = sgd
    @SerializedName("usd")
    var usd:OneSignalCountryID = usd
    @SerializedName("aud")
    var aud:OneSignalCountryID = aud
    @SerializedName("php")
    var php:OneSignalCountryID = php
}
