package com.km.adsdk.data.model

/**
 * The result of a call to the SDK server: its code and, for Unity, a UnityResult as JSON.
 */
data class ApiResult(val code: Int, val data: String)
