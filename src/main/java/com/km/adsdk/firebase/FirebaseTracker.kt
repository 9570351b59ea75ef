package com.km.adsdk.firebase

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.km.adsdk.application.AppConfig

object FirebaseTracker {
    private var analytics: FirebaseAnalytics? = null

    @JvmStatic
    fun getInstance(): FirebaseTracker = this

    fun init() {
        analytics = FirebaseAnalytics.getInstance(AppConfig.getApplication())
    }

    /** Dropped until init has run. */
    fun logEvent(name: String, params: Map<String, Any>?) {
        analytics?.logEvent(name, params.toBundle())
    }

    fun setUserProperty(key: String, value: String?) {
        analytics?.setUserProperty(key, value)
    }
}

/** The params of an event from Unity (strings, numbers and booleans as Gson reads them) as a Bundle. */
fun Map<String, Any>?.toBundle(): Bundle {
    val bundle = Bundle()
    this?.forEach { (key, value) ->
        when (value) {
            is Number -> bundle.putDouble(key, value.toDouble())
            is Boolean -> bundle.putBoolean(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}
