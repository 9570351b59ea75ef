package com.km.adsdk.utils

import java.util.UUID

object DeviceInfo {
    private const val SP_DEVICE_ID = "SP_DEVICE_ID"

    /**
     * An id made on the first call and kept in SharedPrefs, so it stays the same for the install.
     */
    @JvmStatic
    fun getDeviceId(): String {
        val prefs = SharedPrefs.get()
        prefs.getString(SP_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        prefs.edit().putString(SP_DEVICE_ID, deviceId).apply()
        return deviceId
    }
}
