package com.km.adsdk.utils

object StringUtils {
    /**
     * The value as an Int, or defaultValue when it is null or not a whole number.
     */
    @JvmStatic
    @JvmOverloads
    fun toIntOrDefault(value: String?, defaultValue: Int = 0): Int {
        return value?.trim()?.toIntOrNull() ?: defaultValue
    }
}
