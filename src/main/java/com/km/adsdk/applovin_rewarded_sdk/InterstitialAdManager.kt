/*
 * Gives FullscreenAdManager an interstitial. One MaxInterstitialAd is built on the first load,
 * with that ad unit id and this object as listener, then reused for every load. showAd shows it on
 * the activity that the base class found.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.km.adsdk.application.AppConfig
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType

object InterstitialAdManager : FullscreenAdManager(AdType.KM_ADS_INTERSTITIAL, { it.interstitialAdUnitId }) {
    private var ad: MaxInterstitialAd? = null

    @JvmStatic
    fun getInstance(): InterstitialAdManager = this

    override fun loadAd(adUnitId: String) {
        val ad = ad ?: MaxInterstitialAd(adUnitId, AppConfig.getApplication()).also {
            it.setListener(this)
            ad = it
        }
        ad.loadAd()
    }

    override fun isReady(): Boolean = ad?.isReady == true

    override fun showAd(activity: Activity) {
        ad?.showAd(activity)
    }
}
