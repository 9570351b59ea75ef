/*
 * Opens the SDK's private preferences file through BaseApplication's instance on every call, so
 * that instance must already exist.
 */
package com.km.adsdk.utils

import android.content.Context
import android.content.SharedPreferences
import com.km.adsdk.application.BaseApplication

object SharedPrefs {
    private const val NAME = "km_adsdk"

    @JvmStatic
    fun get(): SharedPreferences {
        return BaseApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }
}
