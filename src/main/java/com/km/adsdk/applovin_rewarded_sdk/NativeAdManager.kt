/*
 * Keeps one native ad loader and one hidden frame at the top of the game's activity. init builds
 * both from the config's nativeAdUnitId and applies the stored margins. load asks the loader for
 * an ad, each loaded ad's view replaces the last one in the frame, and show and hide only toggle
 * the frame. setMargin may come before or after init, because both end in refresh.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType
import com.km.adsdk.data.DataRepository
import com.km.adsdk.utils.NotificationSender

/**
 * A native ad in AppLovin's template, in a frame at the top of the game's activity, placed by the margins of
 * km_setMargin.
 */
object NativeAdManager : MaxNativeAdListener() {
    private var loader: MaxNativeAdLoader? = null
    private var container: FrameLayout? = null
    private var nativeAd: MaxAd? = null
    private var left = 0
    private var top = 0
    /**
     * These go to setMargins unscaled, so they are pixels; the bottom margin is always 0.
     */
    private var right = 0

    @JvmStatic
    fun getInstance(): NativeAdManager = this

    fun init(context: Context?) {
        // A failed init leaves loader null, so the next call tries again.
        if (loader != null) {
            return
        }
        val activity = context as? Activity ?: NotificationSender.getCurrentActivity()
        val id = DataRepository.dataModel?.nativeAdUnitId
        if (activity == null || id.isNullOrEmpty()) {
            AppLovinManager.notifyShowFailed(AdType.KM_ADS_NATIVE, "no activity or ad unit id")
            return
        }
        loader = MaxNativeAdLoader(id, activity).also { it.setNativeAdListener(this) }
        container = FrameLayout(activity).also {
            it.visibility = View.GONE
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            activity.addContentView(it, params)
        }
        // Applies margins stored by a setMargin made before init.
        refresh()
    }

    fun load() {
        // init itself does not load, and before init this does nothing.
        loader?.loadAd()
    }

    fun show() {
        container?.visibility = View.VISIBLE
    }

    fun hide() {
        container?.visibility = View.GONE
    }

    /** Lays the ad out again with the current margins. */
    fun refresh() {
        // Before init there is no frame, so the margins wait in the fields.
        val view = container ?: return
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.setMargins(left, top, right, 0)
            view.layoutParams = it
        }
    }

    fun setMargin(left: Int, top: Int, right: Int) {
        this.left = left
        this.top = top
        this.right = right
        refresh()
    }

    override fun onNativeAdLoaded(view: MaxNativeAdView?, ad: MaxAd) {
        // The previous ad is destroyed through the loader before the new one is kept, so at most
        // one loaded ad is held.
        nativeAd?.let { loader?.destroy(it) }
        nativeAd = ad
        container?.let { frame ->
            frame.removeAllViews()
            // A null view leaves the frame empty, so show then shows nothing.
            view?.let { frame.addView(it) }
        }
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        // Load failures reach Unity as a show failure with adType 3.
        AppLovinManager.notifyShowFailed(AdType.KM_ADS_NATIVE, error.message)
    }
}
