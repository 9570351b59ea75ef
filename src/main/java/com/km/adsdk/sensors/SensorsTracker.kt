package com.km.adsdk.sensors

import com.km.adsdk.application.AppConfig
import com.km.adsdk.data.DataRepository
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject

object SensorsTracker {
    /** Starts SensorsData, sending to the server address that the init config gives (none: nothing is sent). */
    @JvmStatic
    fun setup() {
        val serverUrl = DataRepository.dataModel?.sensorsServerUrl.orEmpty()
        SensorsDataAPI.startWithConfigOptions(AppConfig.getApplication(), SAConfigOptions(serverUrl))
    }

    fun reportEvent(name: String, params: Map<String, Any>?) {
        SensorsDataAPI.sharedInstance().track(name, JSONObject(params.orEmpty()))
    }
}
