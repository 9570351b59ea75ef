/*
 * Gives FullscreenAdManager an app-open ad. One MaxAppOpenAd is built on the first load, from that
 * first ad unit id with this object as listener, and reused by every later load, so closes and
 * failures run the base class's reload.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.app.Activity
import com.applovin.mediation.ads.MaxAppOpenAd
import com.km.adsdk.application.AppConfig
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType

object AppOpenAdManager : FullscreenAdManager(AdType.KM_ADS_APPOPEN, { it.appOpenAdUnitId }) {
    private var ad: MaxAppOpenAd? = null

    @JvmStatic
    fun getInstance(): AppOpenAdManager = this

    override fun loadAd(adUnitId: String) {
        val ad = ad ?: MaxAppOpenAd(adUnitId, AppConfig.getApplication()).also {
            it.setListener(this)
            ad = it
        }
        ad.loadAd()
    }

    override fun isReady(): Boolean = ad?.isReady == true

    override fun showAd(activity: Activity) {
        ad?.showAd()
    }
}
