/*
 * An event for SensorsData: a name with optional params for its JSON properties.
 */
package com.km.adsdk.data.model

data class SensorsEvent(
    val eventName: String? = null,
    val params: Map<String, Any>? = null
)
