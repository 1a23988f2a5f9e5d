/*
 * Holds one link string for android and one for ios.
 */
package com.obnerel.lite.app.api.model

data class ApkLinks (
    var android:String,
    var ios:String
)
