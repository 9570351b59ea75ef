/*
 * Keeps at most one ad view per subclass. init builds it hidden, with the format and dp size that
 * the subclass passes. show loads it on first use, then makes it visible and starts auto refresh,
 * and hide reverses that. destroy removes the view and clears both fields so init can build again.
 * setPosition works before or after init: it stores the gravity that init uses and moves a view
 * already placed.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType
import com.km.adsdk.data.DataRepository
import com.km.adsdk.data.model.DataModel
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.NotificationSender

/**
 * A banner or MREC: a MaxAdView with the init config's ad unit id, laid over the game's activity at the top or
 * the bottom. An ad that fails to load is told to Unity as one that could not be shown.
 */
abstract class AdViewManager(
    private val adType: AdType,
    private val format: MaxAdFormat,
    private val widthDp: Int,
    private val heightDp: Int,
    private val adUnitId: (DataModel) -> String?
) : MaxAdViewAdListener {
    companion object {
        /** The direction from Unity that places the ad at the top; any other places it at the bottom. */
        const val DIRECTION_TOP = 1
    }

    private var adView: MaxAdView? = null
    private var loadStarted = false
    /**
     * Starts at bottom centre. init reads it, so a setPosition before init decides where the view
     * first appears.
     */
    private var gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

    fun init(context: Context?) {
        // Once a view exists init does nothing; only destroy lets it build again.
        if (adView != null) {
            return
        }
        val activity = context as? Activity ?: NotificationSender.getCurrentActivity()
        val id = DataRepository.dataModel?.let(adUnitId)
        // A missing activity, config or id reports a failure and leaves adView null, so load, show
        // and hide then do nothing.
        if (activity == null || id.isNullOrEmpty()) {
            AppLovinManager.notifyShowFailed(adType, "no activity or ad unit id")
            return
        }
        val density = activity.resources.displayMetrics.density
        // Sizes are dp times density, and a negative width means full width. At density 2.0 the
        // 300×250 MREC becomes 600×500 px, and the 50 dp banner becomes 100 px high.
        val width = if (widthDp < 0) ViewGroup.LayoutParams.MATCH_PARENT else (widthDp * density).toInt()
        adView = MaxAdView(id, format, activity).also {
            it.setListener(this)
            it.visibility = View.GONE
            activity.addContentView(it, FrameLayout.LayoutParams(width, (heightDp * density).toInt(), gravity))
        }
    }

    fun setPosition(direction: Int) {
        gravity = (if (direction == DIRECTION_TOP) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
        // Before init only the stored gravity changes.
        val view = adView ?: return
        (view.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = gravity
            // Assigning the params again makes the parent lay the view out with the new gravity.
            view.layoutParams = it
        }
    }

    fun load() {
        adView?.let {
            // loadStarted makes show call load only once per view.
            loadStarted = true
            it.loadAd()
        }
    }

    fun show() {
        // A view never loaded is loaded first and made visible at once, before the ad has arrived.
        if (!loadStarted) {
            load()
        }
        adView?.let {
            it.visibility = View.VISIBLE
            it.startAutoRefresh()
        }
    }

    fun hide() {
        adView?.let {
            it.visibility = View.GONE
            // stopAutoRefresh pairs with show's startAutoRefresh.
            it.stopAutoRefresh()
        }
    }

    fun destroy() {
        adView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        adView = null
        // Resetting loadStarted makes the next view built by init load on its first show.
        loadStarted = false
    }

    override fun onAdLoaded(ad: MaxAd) {
        LogUtils.i(adType.name, "loaded")
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // A load failure reaches Unity as km_didAdShowFailed; nothing here retries.
        AppLovinManager.notifyShowFailed(adType, error.message)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        AppLovinManager.notifyShowFailed(adType, error.message)
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdExpanded(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}
}
