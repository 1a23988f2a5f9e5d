/*
 * Carries one domain string for each of the keys MY, ID, TH, VN and KH, with the JSON names fixed
 * by SerializedName.
 */
package com.obnerel.lite.app.api.model

import com.google.gson.annotations.SerializedName

class Domain (
    my:String,
    id:String,
    th:String,
    vn:String,
    kh:String
) {
    /**
     * Each constructor argument only sets the starting value of its matching property.
     */
    @SerializedName("MY")
    var MY:String = my
    @SerializedName("ID")
    var ID:String = id
    @SerializedName("TH")
    var TH:String = th
    @SerializedName("VN")
    var VN:String = vn
    @SerializedName("KH")
    var KH:String = kh
}
