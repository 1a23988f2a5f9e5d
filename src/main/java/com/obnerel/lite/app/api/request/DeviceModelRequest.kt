/*
 * Request body that carries a user agent string, which stays null until it is assigned.
 */
package com.obnerel.lite.app.api.request

class DeviceModelRequest() {
    var userAgent: String? = null
}
