/*
 * Wraps one string stored under the hyphenated JSON key app-id, read into id.
 */
package com.obnerel.lite.app.api.model

import com.google.gson.annotations.SerializedName

class OneSignalCountryID (
    id:String
) {
    @SerializedName("app-id")
    var id:String = id
}
