package com.obnerel.lite.app.api.request

/**
 * Flags default to false and strings to null. The empty constructor lets callers set fields one at
 * a time.
 */
class LoginRequest {
    var isAgent: Boolean = false
    var isAffiliate: Boolean = false
    var rememberMe: Boolean = false
    var isVipLogin: Boolean = false
    var encrypted: String? = null
    var merchantCode: String? = null
    var login: String? = null
    var password: String? = null
    constructor()
}
