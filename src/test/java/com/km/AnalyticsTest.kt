/*
 * Checks that SDKBridge's analytics calls reach each analytics library, and that bad input is
 * reported to the test server instead. SdkTestBase copies standard output, so printed() and
 * unity() can read what the libraries and Unity were given, and requests() reads what the server
 * received. logs() reads Robolectric's captured Logcat for one tag. Most event tests feed the same
 * four inputs through reportAll. They then check two things: the server got exactly one report,
 * and only the good event reached the library.
 */
package com.km

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.km.adsdk.application.AppController
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Analytics, event reports and crash reports from SDKBridge. */
class AnalyticsTest : SdkTestBase() {
    /**
     * This is the one valid event that reportAll sends. Its level 3 and value 2.5 are the numbers
     * the Facebook and Firebase checks look for.
     */
    private val levelUp = "{\"eventName\":\"level_up\",\"params\":{\"level\":3},\"value\":2.5}"

    /**
     * Gives only the message text of each entry under the tag, in the order it was logged.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun partialConfigNamesTheModulesMissing() {
        launchGame()
        initSdk("km-partial-app-key")
        // Code -1 tells Unity that init failed. The data lists every module whose init config is
        // unknown for this app key, separated by spaces.
        assertEquals("{\"code\":-1,\"data\":\"ADJUST FACEBOOK GAME_ANALYTICS init config unknow\"}", unity("km_didInited").single())
    }

    @Test
    fun withoutActivityGameAnalyticsIsMissingAndSecondInitStartsOnlyIt() {
        // No game activity has been launched yet, so the answer names GAME_ANALYTICS as the only
        // module left unknown.
        initSdk()
        assertEquals("{\"code\":-1,\"data\":\"GAME_ANALYTICS init config unknow\"}", unity("km_didInited").single())
        launchGame()
        // This calls km_initAdSDK directly rather than initSdk, because initSdk's awaitUnity would
        // return at once on the first answer. The wait below holds out for a second answer
        // instead.
        bridge.km_initAdSDK("km-demo-app-key")
        await { unity("km_didInited").size == 2 }
        assertTrue(unity("km_didInited").last().startsWith("{\"code\":0,"))
        // There is one Crashlytics line and one GameAnalytics line across both inits. The first
        // init already turned Crashlytics on, so the second init started GameAnalytics only.
        assertEquals(1, printed("[Crashlytics] collection enabled").size)
        assertEquals(1, printed("[GameAnalytics] initialize").size)
    }

    /** Reports the good event, then the empty input, one with no name and bad JSON; returns the server's report. */
    private fun reportAll(report: (String) -> Unit): String {
        // Only this input is valid. The other three are empty text, JSON with no event name, and
        // JSON that does not parse.
        report(levelUp)
        report("")
        report("{\"params\":{}}")
        report("{bad")
        await { requests("/sdk/report").isNotEmpty() }
        // single() fails unless exactly one of the three bad inputs produced a server report.
        return requests("/sdk/report").single()
    }

    @Test
    fun adjustEventIsTracked() {
        // The cast lets the test drive the process lifecycle by hand.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        launchGame()
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        try {
            // The process is moved to resumed before init. The finally block returns it to stopped
            // even if the wait times out.
            initSdk()
            bridge.km_adjustReportEvent("abc123")
            // Adjust logs "Added package" when it queues an event, and the text names the event
            // token abc123.
            await { logs("Adjust").any { it.startsWith("Added package") && it.contains("event'abc123'") } }
        } finally {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }

    @Test
    fun facebookEventIsLoggedAndItsBranchesHold() {
        launchGame()
        initSdk()
        // Debug mode together with APP_EVENTS logging makes the Facebook SDK log each app event it
        // creates under FacebookSDK.AppEvents.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val report = reportAll(bridge::km_facebookReportEvent)
        assertTrue(report, report.contains("\"where\":\"Facebook.reportEvent\",\"code\":100000"))
        // Events containing fb_mobile are the SDK's own automatic events, so they are dropped.
        // Exactly one event left means the three bad inputs logged nothing.
        val events = logs("FacebookSDK.AppEvents").filter { it.startsWith("Created app event") && !it.contains("fb_mobile") }
        assertEquals(1, events.size)
        assertTrue(events[0], events[0].contains("\"_eventName\":\"level_up\"") && events[0].contains("\"_valueToSum\":2.5"))
    }

    @Test
    fun firebaseEventIsLoggedAndItsBranchesHold() {
        initSdk()
        reportAll(bridge::km_firebaseReportEvent)
        // The exact one-line list shows that only the good event was logged. It also shows that
        // the integer level 3 arrives in the Bundle as 3.0.
        assertEquals(listOf("[FirebaseAnalytics] logEvent level_up Bundle[{level=3.0}]"), printed("[FirebaseAnalytics] logEvent"))
    }

    @Test
    fun sensorsEventIsTrackedAndItsBranchesHold() {
        initSdk()
        // Turns on Sensors Analytics logging, so each tracked event appears under
        // SA.TrackEventAssemble.
        SensorsDataAPI.sharedInstance().enableLog(true)
        val report = reportAll(bridge::km_sensorsReportEvent)
        assertTrue(report, report.contains("\"where\":\"Sensors.reportEvent\",\"code\":100000"))
        // The regex accepts any whitespace after the colon in the logged JSON.
        await { logs("SA.TrackEventAssemble").any { Regex("\"event\":\\s*\"level_up\"").containsMatchIn(it) } }
        // One "track event" line means the bad inputs tracked nothing.
        assertEquals(1, logs("SA.TrackEventAssemble").count { it.startsWith("track event") })
    }

    @Test
    fun gameAnalyticsEventsReachGameAnalytics() {
        launchGame()
        initSdk()
        bridge.km_gaAdEvent("{\"action\":1,\"adType\":2,\"sdkName\":\"max\",\"placement\":\"shop\"}")
        bridge.km_gaBusinessEvent("{\"currency\":\"USD\",\"amount\":99,\"itemType\":\"coins\",\"itemId\":\"c100\",\"cartType\":\"shop\"}")
        bridge.km_gaConfigureResource("{\"currencies\":[\"gold\"],\"itemTypes\":[\"bike\"]}")
        bridge.km_gaDesignEvent("{\"eventId\":\"race:win\",\"value\":1.5}")
        bridge.km_gaErrorEvent("{\"severity\":3,\"message\":\"oops\"}")
        bridge.km_gaProgressionEvent("{\"status\":2,\"progression01\":\"world1\",\"score\":10}")
        bridge.km_gaResourceEvent("{\"flowType\":1,\"currency\":\"gold\",\"amount\":5,\"itemType\":\"bike\",\"itemId\":\"b1\"}")
        // These last two calls are bad input: the first is empty, and the second has a value that
        // is not a number. Neither appears in the expected list.
        bridge.km_gaDesignEvent("")
        bridge.km_gaDesignEvent("{\"value\":\"high\"}")
        // Session lines are removed, since they come from the lifecycle rather than from these
        // calls. Dropping everything before the ad line then discards init lines such as
        // initialize and userId.
        val events = printed("[GameAnalytics] ").map { it.removePrefix("[GameAnalytics] ") }.filter { !it.endsWith("Session") }
        // The expected list shows how values are converted. configureResource gives two lines,
        // currencies first. Progression levels that are not given arrive as null, and score 10 as
        // 10.0. Resource amount 5 becomes 5.0, while business amount 99 stays an integer.
        assertEquals(listOf(
            "ad 1 2 max shop", "business USD 99 coins c100 shop", "resourceCurrencies gold", "resourceItemTypes bike",
            "design race:win 1.5", "error 3 oops", "progression 2 world1 null null 10.0", "resource 1 gold 5.0 bike b1"
        ), events.drop(events.indexOf("ad 1 2 max shop")))
        await { requests("/sdk/report").isNotEmpty() }
        // Exactly one of the two bad design events was reported, under GameAnalytics.designEvent.
        assertTrue(requests("/sdk/report").single().contains("\"where\":\"GameAnalytics.designEvent\",\"code\":100000"))
    }

    @Test
    fun userPropertyReachesFirebase() {
        initSdk()
        bridge.km_setUserProperty("vip", "gold")
        assertEquals(listOf("[FirebaseAnalytics] setUserProperty vip=gold"), printed("[FirebaseAnalytics] setUserProperty"))
    }

    @Test
    fun crashIsReportedAsNonFatal() {
        bridge.km_reportCrash("NullReferenceException", "at Bike.Ride()")
        val report = FirebaseCrashlytics.getInstance().recorded.last()
        // The message is "Unity : " plus the crash name, then a newline, "Unity Stack Trace:", and
        // the trace on its own line.
        assertEquals("Unity : NullReferenceException\nUnity Stack Trace:\nat Bike.Ride()", report.message)
    }
}
