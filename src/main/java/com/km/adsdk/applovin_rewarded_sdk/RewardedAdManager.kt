/*
 * Gives FullscreenAdManager a rewarded ad and adds the reward callback. The MaxRewardedAd for the
 * first ad unit id is fetched once with this object as listener, so the base class's close,
 * failure and reload handling apply to it.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.km.adsdk.application.AppConfig
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType

/** A rewarded ad; its reward reaches Unity as km_didAdRewarded. */
object RewardedAdManager : FullscreenAdManager(AdType.KM_ADS_REWARDED, { it.rewardedAdUnitId }), MaxRewardedAdListener {
    private var ad: MaxRewardedAd? = null

    @JvmStatic
    fun getInstance(): RewardedAdManager = this

    override fun loadAd(adUnitId: String) {
        val ad = ad ?: MaxRewardedAd.getInstance(adUnitId, AppConfig.getApplication()).also {
            it.setListener(this)
            ad = it
        }
        ad.loadAd()
    }

    override fun isReady(): Boolean = ad?.isReady == true

    override fun showAd(activity: Activity) {
        ad?.showAd(activity)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // The reward goes out on its own message, apart from the km_didAdClosed that the base
        // class sends on hide.
        AppLovinManager.notifyRewarded(reward.label, reward.amount)
    }
}
