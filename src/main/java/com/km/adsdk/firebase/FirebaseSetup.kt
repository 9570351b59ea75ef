package com.km.adsdk.firebase

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.km.adsdk.utils.DeviceInfo

object FirebaseSetup {
    /** Turns on Crashlytics' reports, under this install's device id. */
    @JvmStatic
    fun setup() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(true)
        crashlytics.setUserId(DeviceInfo.getDeviceId())
    }
}
