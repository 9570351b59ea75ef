/*
 * Covers the ad-network work that is not tied to one ad. init starts the SDK, and only in its
 * completion callback does it load the interstitial, rewarded and app-open ads. checkGdprRegion
 * and showConsentFlow answer Unity from the SDK's configuration and consent service. The notify
 * methods are the shared channel through which every ad manager sends its result as UnityResult
 * JSON, code 0 for success and -1 for its own failures.
 */
package com.km.adsdk.applovin_rewarded_sdk

import android.content.Context
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.km.adsdk.application.AppConfig
import com.km.adsdk.applovin_rewarded_sdk.enumType.AdType
import com.km.adsdk.data.model.unity_callback.UnityResult
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.NotificationSender
import com.km.adsdk.utils.SharedPrefs

/**
 * AppLovin MAX: its start, consent and debugger, and the ad results that Unity must know.
 */
object AppLovinManager {
    private const val TAG = "AppLovinManager"
    /**
     * Stored when the consent flow is opened, so a call with once set skips every later showing.
     */
    private const val SP_CMP_SHOWN = "SP_CMP_SHOWN"

    @JvmStatic
    fun getInstance(): AppLovinManager = this

    private fun sdk(): AppLovinSdk = AppLovinSdk.getInstance(AppConfig.getApplication())

    /** Starts the SDK with the config's key, then loads the full-screen ads. */
    fun init(context: Context?, sdkKey: String) {
        // A null context falls back to the application, and either way the application context is
        // what the SDK gets.
        val appContext = (context ?: AppConfig.getApplication()).applicationContext
        val sdk = AppLovinSdk.getInstance(appContext)
        // Reads test mode once, at init, so a later change to AppConfig does not change verbose
        // logging.
        sdk.settings.setVerboseLogging(AppConfig.isTestMode())
        val configuration = AppLovinSdkInitializationConfiguration.builder(sdkKey, appContext)
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .build()
        // Each of these loads reads its ad unit id from DataRepository.dataModel. If no config has
        // arrived yet, each logs an error and stops until a show or a close loads it again.
        sdk.initialize(configuration) {
            LogUtils.i(TAG, "AppLovin initialized, country: ${it.countryCode}")
            InterstitialAdManager.load()
            RewardedAdManager.load()
            AppOpenAdManager.load()
        }
    }

    /** Tells Unity (km_didCheckGDPRRegion) whether the user is in the GDPR region. */
    fun checkGdprRegion() {
        val geography = sdk().configuration?.consentFlowUserGeography
        // If the configuration or its geography is missing, the result is false with code 0, not
        // an error.
        NotificationSender.sendMessage("km_didCheckGDPRRegion", UnityResult(0, geography == ConsentFlowUserGeography.GDPR).toJson())
    }

    /** Shows the consent flow, only the first time when once is set; its end reaches Unity as km_didShowCMP. */
    fun showConsentFlow(once: Boolean) {
        val prefs = SharedPrefs.get()
        if (once && prefs.getBoolean(SP_CMP_SHOWN, false)) {
            NotificationSender.sendMessage("km_didShowCMP", UnityResult(0, "shown before").toJson())
            return
        }
        val activity = NotificationSender.getCurrentActivity()
        if (activity == null) {
            NotificationSender.sendMessage("km_didShowCMP", UnityResult(-1, "no activity").toJson())
            return
        }
        // The flag is saved before the flow runs, so a flow that ends in an error still counts as
        // shown.
        prefs.edit().putBoolean(SP_CMP_SHOWN, true).apply()
        sdk().cmpService.showCmpForExistingUser(activity) { error ->
            val result = if (error == null) UnityResult(0, "completed") else UnityResult(error.code.value, error.message)
            NotificationSender.sendMessage("km_didShowCMP", result.toJson())
        }
    }

    fun showMediationDebugger() {
        sdk().showMediationDebugger()
    }

    fun notifyShowFailed(adType: AdType, message: String?) {
        LogUtils.e(TAG, "$adType could not be shown: $message")
        // The payload pairs adType's number with the message. For example, a rewarded ad that is
        // not ready gives -1 with adType 2 and "ad not ready".
        NotificationSender.sendMessage("km_didAdShowFailed", UnityResult(-1, mapOf("adType" to adType.value, "message" to message)).toJson())
    }

    fun notifyClosed(adType: AdType) {
        NotificationSender.sendMessage("km_didAdClosed", UnityResult(0, mapOf("adType" to adType.value)).toJson())
    }

    fun notifyRewarded(label: String?, amount: Int) {
        // The reward always carries KM_ADS_REWARDED's value 2, since only this path sends rewards.
        val reward = mapOf("adType" to AdType.KM_ADS_REWARDED.value, "label" to label, "amount" to amount)
        NotificationSender.sendMessage("km_didAdRewarded", UnityResult(0, reward).toJson())
    }
}
