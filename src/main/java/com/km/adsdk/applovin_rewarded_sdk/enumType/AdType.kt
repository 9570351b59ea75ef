package com.km.adsdk.applovin_rewarded_sdk.enumType

/** The ad formats, by the values that Unity passes. */
enum class AdType(val value: Int) {
    KM_ADS_BANNER(0),
    KM_ADS_INTERSTITIAL(1),
    KM_ADS_REWARDED(2),
    KM_ADS_NATIVE(3),
    KM_ADS_APPOPEN(4),
    KM_ADS_MREC(5);

    companion object {
        /** The type of that value, or null for any other value. */
        @JvmStatic
        fun fromValue(value: Int): AdType? = entries.firstOrNull { it.value == value }
    }
}
