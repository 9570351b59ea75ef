/*
 * A full-width banner, 50 dp high, from the config's bannerAdUnitId; all behaviour comes from
 * AdViewManager.
 */
package com.km.adsdk.applovin_rewarded_sdk

import com.applovin.mediation.MaxAdFormat
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType

object BannerAdManager : AdViewManager(AdType.KM_ADS_BANNER, MaxAdFormat.BANNER, -1, 50, { it.bannerAdUnitId }) {
    @JvmStatic
    fun getInstance(): BannerAdManager = this
}
