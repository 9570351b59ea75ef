/*
 * An event for Facebook: its name, its params and an optional value to sum.
 */
package com.km.adsdk.data.model

data class FacebookEvent(
    val eventName: String? = null,
    val params: Map<String, Any>? = null,
    val value: Double? = null
)
