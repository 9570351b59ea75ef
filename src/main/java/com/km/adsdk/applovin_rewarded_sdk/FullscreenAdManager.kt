/*
 * Shares the load, show and reload cycle between the interstitial, rewarded and app-open managers,
 * which supply loadAd, isReady and showAd around their own ad object. load reads the ad unit id
 * from DataRepository.dataModel on every call. show shows a ready ad on the current activity, or
 * else reports a failure and loads. A close or a display failure reports to Unity and loads the
 * next ad.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType
import com.km.adsdk.data.DataRepository
import com.km.adsdk.data.model.DataModel
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.NotificationSender

/**
 * An interstitial, rewarded or app-open ad: loaded with the init config's ad unit id, shown when ready, loaded
 * again after it closed. An ad that can't be shown, or that closed, is told to Unity.
 */
abstract class FullscreenAdManager(
    private val adType: AdType,
    private val adUnitId: (DataModel) -> String?
) : MaxAdListener {
    protected abstract fun loadAd(adUnitId: String)

    protected abstract fun isReady(): Boolean

    protected abstract fun showAd(activity: Activity)

    fun load() {
        val id = DataRepository.dataModel?.let(adUnitId)
        // Without a fetched config the load stops here, until show or a close calls load again.
        if (id.isNullOrEmpty()) {
            LogUtils.e(adType.name, "no ad unit id in the init config")
            return
        }
        loadAd(id)
    }

    fun show() {
        val activity = NotificationSender.getCurrentActivity()
        if (activity != null && isReady()) {
            showAd(activity)
        } else {
            AppLovinManager.notifyShowFailed(adType, "ad not ready")
            // A failed show still starts a load, so a later show may find an ad ready.
            load()
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        LogUtils.i(adType.name, "loaded")
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Load failures are only logged; Unity hears of them at the next show.
        LogUtils.e(adType.name, "load failed: ${error.code} ${error.message}")
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {
        AppLovinManager.notifyClosed(adType)
        load()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AppLovinManager.notifyShowFailed(adType, error.message)
        load()
    }
}
