package com.km.adsdk.game_analytics

object GameAnalytics {
    /** Gives GameAnalytics this install's device id as its user id, before it is initialized. */
    fun init(deviceId: String) {
        com.gameanalytics.sdk.GameAnalytics.configureUserId(deviceId)
    }
}
