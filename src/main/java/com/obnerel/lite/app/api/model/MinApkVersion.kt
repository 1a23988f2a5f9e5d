/*
 * Holds one version string for android and one for ios, compared by value.
 */
package com.obnerel.lite.app.api.model

data class MinApkVersion (
    var android:String,
    var ios:String
)
