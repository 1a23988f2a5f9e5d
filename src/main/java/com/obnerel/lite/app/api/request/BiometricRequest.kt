/*
 * Request body that carries the biometric setting as a nullable string.
 */
package com.obnerel.lite.app.api.request

class BiometricRequest() {
    var bioEnabled: String? = null
}
