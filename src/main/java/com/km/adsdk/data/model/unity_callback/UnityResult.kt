package com.km.adsdk.data.model.unity_callback

import com.km.adsdk.net.enc.utils.gson.GsonProvider

/**
 * What Unity receives: code 0 for success, with the data of the answer or the reason of a failure.
 */
data class UnityResult(val code: Int, val data: Any?) {
    fun toJson(): String = GsonProvider.provide().toJson(this)
}
