package com.km.adsdk.application

import android.app.Application

/**
 * The SDK's debug switch: test mode, from the manifest (KM_SDKTestMode) at start and from Unity (km_setDebugEnabled).
 */
object AppConfig {
    private var testMode = false

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun isTestMode(): Boolean = testMode

    @JvmStatic
    fun setDebug(debug: Boolean) {
        testMode = debug
    }

    @JvmStatic
    fun getApplication(): Application = BaseApplication.getInstance()
}
