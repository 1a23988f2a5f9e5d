/*
 * A plain holder of a setting's key, label and type strings, all mutable after construction.
 */
package com.obnerel.lite.app.models

class Setting(
    key: String,
    label: String,
    type: String
) {
    var key: String = ""
    var label: String = ""
    var type: String = ""

    init {
        this.key = key
        this.label = label
        this.type = type
    }
}
