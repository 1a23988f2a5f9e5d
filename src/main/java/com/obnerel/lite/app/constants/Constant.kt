/*
 * Holds two site base addresses and relative page paths the app builds its web URLs from.
 */
package com.obnerel.lite.app.constants

object Constant {
    const val URL_BASE_URL: String = "https://www.portal-one.example"
    const val URL_UAT_URL: String = "http://test.portal-stage.example"
    /**
     * A format template: the first %s takes the t value and the second takes loginid.
     */
    const val URL_EXTERNAL_LOGIN_SUCCESS: String = "/external-login-success?t=%s&loginid=%s&isMobile=true&isHomePage=true"
    const val URL_DEPOSIT: String = "myaccount/deposit-liteapp"
    const val URL_TRANSFER: String = "myaccount/transfer-liteapp"
}
