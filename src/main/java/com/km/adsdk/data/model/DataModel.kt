package com.km.adsdk.data.model

import com.google.gson.JsonElement

/**
 * The init config that the SDK server hands out for an app key.
 */
data class DataModel(
    val gameId: String? = null,
    val applovinKey: String? = null,
    val adjustToken: String? = null,
    val facebookAppId: String? = null,
    val facebookClientToken: String? = null,
    val gameAnalyticsKey: String? = null,
    val gameAnalyticsSecret: String? = null,
    val sensorsServerUrl: String? = null,
    val bannerAdUnitId: String? = null,
    val interstitialAdUnitId: String? = null,
    val rewardedAdUnitId: String? = null,
    val nativeAdUnitId: String? = null,
    val appOpenAdUnitId: String? = null,
    val mrecAdUnitId: String? = null,
    val productIds: List<String>? = null,
    /** The game's own config, handed back to Unity in InitInfo. */
    val initConfig: JsonElement? = null
)
