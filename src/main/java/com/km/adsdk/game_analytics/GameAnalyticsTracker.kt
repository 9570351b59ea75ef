package com.km.adsdk.game_analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.gameanalytics.sdk.GameAnalytics
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.km.adsdk.data.DataRepository
import com.km.adsdk.data.enums.ErrorType
import com.km.adsdk.data.model.report.ErrorReport

/**
 * GameAnalytics' start and events. Each event comes from Unity as a JSON object; JSON that can't be read
 * (or whose fields have the wrong type) is reported to the server as a PROCEDURE_ERROR, as the other event reports are.
 */
object GameAnalyticsTracker {
    fun init(activity: Activity, gameKey: String, secretKey: String) {
        GameAnalytics.initialize(activity, gameKey, secretKey)
    }

    /** Starts a GameAnalytics session while an activity of the game is resumed, and ends it on pause. */
    fun attachApplication(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = GameAnalytics.startSession()
            override fun onActivityPaused(activity: Activity) = GameAnalytics.endSession()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** {"action", "adType", "sdkName", "placement"} */
    fun adEvent(json: String) = read("adEvent", json) {
        GameAnalytics.addAdEvent(it.int("action"), it.int("adType"), it.str("sdkName"), it.str("placement"))
    }

    /** {"currency", "amount", "itemType", "itemId", "cartType"} */
    fun businessEvent(json: String) = read("businessEvent", json) {
        GameAnalytics.addBusinessEvent(it.str("currency"), it.int("amount"), it.str("itemType"), it.str("itemId"), it.str("cartType"))
    }

    /** {"currencies": [...], "itemTypes": [...]} */
    fun configureResource(json: String) = read("configureResource", json) {
        GameAnalytics.configureAvailableResourceCurrencies(*it.strings("currencies"))
        GameAnalytics.configureAvailableResourceItemTypes(*it.strings("itemTypes"))
    }

    /** {"eventId", "value"} */
    fun designEvent(json: String) = read("designEvent", json) {
        GameAnalytics.addDesignEvent(it.str("eventId"), it.double("value"))
    }

    /** {"severity", "message"} */
    fun errorEvent(json: String) = read("errorEvent", json) {
        GameAnalytics.addErrorEvent(it.int("severity"), it.str("message"))
    }

    /** {"status", "progression01", "progression02", "progression03", "score"} */
    fun progressionEvent(json: String) = read("progressionEvent", json) {
        GameAnalytics.addProgressionEvent(it.int("status"), it.str("progression01"), it.str("progression02"), it.str("progression03"), it.double("score"))
    }

    /** {"flowType", "currency", "amount", "itemType", "itemId"} */
    fun resourceEvent(json: String) = read("resourceEvent", json) {
        GameAnalytics.addResourceEvent(it.int("flowType"), it.str("currency"), it.double("amount").toFloat(), it.str("itemType"), it.str("itemId"))
    }

    private fun read(event: String, json: String, report: (JsonObject) -> Unit) {
        try {
            report(JsonParser.parseString(json).asJsonObject)
        } catch (e: RuntimeException) {
            val message = "params: $json err: ${e.message}"
            DataRepository.reportError(ErrorType.PROCEDURE_ERROR, "GameAnalytics.$event", ErrorReport(100000, message))
        }
    }

    private fun JsonObject.value(name: String) = get(name)?.takeUnless { it.isJsonNull }

    private fun JsonObject.str(name: String): String? = value(name)?.asString

    private fun JsonObject.int(name: String): Int = value(name)?.asInt ?: 0

    private fun JsonObject.double(name: String): Double = value(name)?.asDouble ?: 0.0

    private fun JsonObject.strings(name: String): Array<String> =
        value(name)?.asJsonArray?.map { it.asString }?.toTypedArray() ?: emptyArray()
}
