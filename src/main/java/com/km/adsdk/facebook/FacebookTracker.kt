/*
 * Forwards events to Facebook's App Events. The calls have an order: init gives the SDK its app id
 * and client token and then starts it. setup then activates app events and creates the logger that
 * reportEvent writes through.
 */
package com.km.adsdk.facebook

import android.app.Application
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.km.adsdk.firebase.toBundle

object FacebookTracker {
    private var logger: AppEventsLogger? = null

    fun init(application: Application, appId: String, clientToken: String) {
        FacebookSdk.setApplicationId(appId)
        FacebookSdk.setClientToken(clientToken)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(application)
    }

    fun setup(application: Application) {
        AppEventsLogger.activateApp(application)
        logger = AppEventsLogger.newLogger(application)
    }

    /** Dropped until setup has run; the value, when given, is the event's value to sum. */
    fun reportEvent(name: String, params: Map<String, Any>?, value: Double?) {
        val logger = logger ?: return
        // Null picks the logEvent overload without a value; toBundle turns the params into a
        // Bundle and stores numbers as doubles.
        if (value == null) {
            logger.logEvent(name, params.toBundle())
        } else {
            logger.logEvent(name, value, params.toBundle())
        }
    }
}
