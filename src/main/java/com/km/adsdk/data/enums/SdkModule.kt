package com.km.adsdk.data.enums

/** The third-party SDKs that km_initAdSDK starts from the init config. */
enum class SdkModule {
    FIREBASE,
    ADJUST,
    FACEBOOK,
    APPLOVIN,
    GAME_ANALYTICS,
    SENSORS;

    companion object {
        @JvmStatic
        fun getAll(): List<SdkModule> = entries
    }
}
