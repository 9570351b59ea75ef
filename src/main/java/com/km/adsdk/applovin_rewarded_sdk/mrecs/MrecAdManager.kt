/*
 * A 300×250 dp medium rectangle from the config's mrecAdUnitId; placement and lifecycle come from
 * AdViewManager.
 */
package com.km.adsdk.applovin_rewarded_sdk.mrecs

import com.applovin.mediation.MaxAdFormat
import com.km.adsdk.applovin_rewarded_sdk.AdViewManager
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType

object MrecAdManager : AdViewManager(AdType.KM_ADS_MREC, MaxAdFormat.MREC, 300, 250, { it.mrecAdUnitId }) {
    @JvmStatic
    fun getInstance(): MrecAdManager = this
}
