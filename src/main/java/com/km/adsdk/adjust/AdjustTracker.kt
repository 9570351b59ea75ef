package com.km.adsdk.adjust

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.km.adsdk.application.AppConfig

object AdjustTracker {
    /**
     * Starts Adjust with the config's app token; in test mode against its sandbox, logging verbosely. Adjust
     * counts sessions and sends events from the app's resumes, which it is told from the process lifecycle.
     */
    fun init(application: Application, appToken: String) {
        val environment = if (AppConfig.isTestMode()) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(application, appToken, environment)
        if (AppConfig.isTestMode()) {
            config.setLogLevel(LogLevel.VERBOSE)
        }
        Adjust.initSdk(config)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = Adjust.onResume()
            override fun onPause(owner: LifecycleOwner) = Adjust.onPause()
        })
    }

    fun reportEvent(eventToken: String, params: Map<String, String>?) {
        val event = AdjustEvent(eventToken)
        params?.forEach { (key, value) -> event.addCallbackParameter(key, value) }
        Adjust.trackEvent(event)
    }
}
