/*
 * An analytics event for Firebase: a name and params, both of them optional.
 */
package com.km.adsdk.data.model

data class FirebaseEvent(
    val eventName: String? = null,
    val params: Map<String, Any>? = null
)
