package com.km.adsdk.application

import android.app.Application

/**
 * The SDK's switches: test mode from the manifest (KM_SDKTestMode), debug from Unity (km_setDebugEnabled).
 */
object AppConfig {
    private var testMode = false
    private var debug = false

    @JvmStatic
    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    @JvmStatic
    fun isTestMode(): Boolean = testMode

    @JvmStatic
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun isDebug(): Boolean = debug

    @JvmStatic
    fun getApplication(): Application = BaseApplication.getInstance()
}
