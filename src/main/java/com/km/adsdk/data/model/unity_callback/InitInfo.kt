/*
 * What Unity gets after init: the game's own config and this install's device id.
 */
package com.km.adsdk.data.model.unity_callback

import com.google.gson.JsonElement

data class InitInfo(val initConfig: JsonElement?, val deviceId: String)
