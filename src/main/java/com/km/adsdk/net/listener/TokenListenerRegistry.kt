/*
 * Holds the TokenListeners that ApiService tells about expired or invalid tokens. The
 * copy-on-write list lets a listener register while a notification is running.
 */
package com.km.adsdk.net.listener

import java.util.concurrent.CopyOnWriteArrayList

object TokenListenerRegistry {
    private val listeners = CopyOnWriteArrayList<TokenListener>()

    @JvmStatic
    fun register(listener: TokenListener) {
        // addIfAbsent compares by equals, so a listener registered twice is still told only once.
        listeners.addIfAbsent(listener)
    }

    fun notifyExpired(code: Int, message: String?) {
        listeners.forEach { it.onTokenExpired(code, message) }
    }

    fun notifyInvalid(code: Int, message: String?) {
        listeners.forEach { it.onTokenInvalid(code, message) }
    }
}
