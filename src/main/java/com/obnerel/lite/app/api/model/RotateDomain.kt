/*
 * Holds a list of strings for each of MY, ID, TH, VN and KH.
 */
package com.obnerel.lite.app.api.model

data class RotateDomain(
    var MY :List<String>,
    var ID:List<String>,
    var TH:List<String>,
    var VN:List<String>,
    var KH:List<String>
)
