package com.km.adsdk.utils

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.km.adsdk.application.AppConfig
import com.km.adsdk.application.BaseApplication
import com.unity3d.player.UnityPlayer

/**
 * Sends the SDK's answers to Unity, and hands the game's privacy choices to AppLovin.
 */
object NotificationSender {
    private const val TAG = "NotificationSender"

    /** The Unity game object whose methods receive every message. */
    const val UNITY_GAME_OBJECT = "KMSDKCallback"

    @JvmStatic
    fun getCurrentActivity(): Activity? {
        return if (BaseApplication.hasInstance()) BaseApplication.getInstance().getCurrentActivity() else null
    }

    @JvmStatic
    fun sendMessage(method: String, message: String?) {
        LogUtils.i(TAG, "sendMessage $method: $message")
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message ?: "")
    }

    @JvmStatic
    fun sendNotification(type: String, data: String?) {
        sendMessage(type, data)
    }

    /** A debug user is treated as one in the GDPR region by AppLovin's consent flow. */
    @JvmStatic
    fun setDebugCmp(debug: Boolean) {
        AppLovinSdk.getInstance(AppConfig.getApplication()).settings.termsAndPrivacyPolicyFlowSettings
            .setDebugUserGeography(if (debug) ConsentFlowUserGeography.GDPR else ConsentFlowUserGeography.UNKNOWN)
    }

    @JvmStatic
    fun setConsent(hasUserConsent: Boolean?) {
        hasUserConsent?.let { AppLovinPrivacySettings.setHasUserConsent(it, AppConfig.getApplication()) }
    }

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        doNotSell?.let { AppLovinPrivacySettings.setDoNotSell(it, AppConfig.getApplication()) }
    }
}
