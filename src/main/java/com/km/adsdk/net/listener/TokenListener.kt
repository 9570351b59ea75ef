package com.km.adsdk.net.listener

/**
 * Told when the SDK server answers that the login token has expired or is invalid.
 */
interface TokenListener {
    fun onTokenExpired(code: Int, message: String?)

    fun onTokenInvalid(code: Int, message: String?)
}
