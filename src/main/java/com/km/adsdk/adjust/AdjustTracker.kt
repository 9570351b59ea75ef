package com.km.adsdk.adjust

import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.km.adsdk.application.AppConfig

object AdjustTracker {
    /** Starts Adjust with the config's app token; in test mode against its sandbox. */
    fun init(application: Application, appToken: String) {
        val environment = if (AppConfig.isTestMode()) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        Adjust.initSdk(AdjustConfig(application, appToken, environment))
    }

    fun reportEvent(eventToken: String, params: Map<String, String>?) {
        val event = AdjustEvent(eventToken)
        params?.forEach { (key, value) -> event.addCallbackParameter(key, value) }
        Adjust.trackEvent(event)
    }
}
