package com.km.adsdk.net.enc.utils.gson

import com.google.gson.Gson

object GsonProvider {
    @JvmStatic
    fun provide(): Gson = Gson()
}
