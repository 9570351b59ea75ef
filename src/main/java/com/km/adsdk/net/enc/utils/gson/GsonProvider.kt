package com.km.adsdk.net.enc.utils.gson

import com.google.gson.Gson

object GsonProvider {
    /** Gson is thread-safe, so one instance serves every caller. */
    private val gson = Gson()

    @JvmStatic
    fun provide(): Gson = gson
}
