/*
 * Checks what BaseApplication and AppController do at start-up and across the process lifecycle.
 * This covers reading manifest meta-data, restoring a saved session from shared preferences,
 * telling foreground from background, log levels and test mode, and holding a notice tap until
 * Unity can take it. Several tests call app.onCreate() again, to rerun start-up against changed
 * meta-data or preferences.
 */
package com.km

import android.content.Intent
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.km.adsdk.application.AppConfig
import com.km.adsdk.application.AppController
import com.km.adsdk.utils.LogLevel
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.SharedPrefs
import com.km.adsdk.utils.notification.NoticeClickActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AppCoreTest : SdkTestBase() {
    @Test
    fun onCreateReadsTheManifestMetaData() {
        // These are the values that the manifest meta-data sets.
        assertTrue(AppConfig.isTestMode())
        assertTrue(LogUtils.logEnable)
        // This is the ApplicationInfo whose metaData onCreate reads, so edits made here take
        // effect at the next onCreate.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData.putBoolean("KM_SDKLog", false)
        app.onCreate()
        assertFalse(LogUtils.logEnable)
        // With no meta-data at all, test mode falls back to off and logging to on.
        info.metaData = null
        app.onCreate()
        assertFalse(AppConfig.isTestMode())
        assertTrue(LogUtils.logEnable)
    }

    private fun saveSession(refreshToken: String) {
        // These three keys are what onCreate reads to restore the game id, app key and user
        // session.
        SharedPrefs.get().edit().putString("SP_GAME_ID", "10053").putString("SP_APP_KEY", "km-demo-app-key")
            .putString("SP_USER_INFO", "{\"accessToken\":\"saved\",\"refreshToken\":\"$refreshToken\"}").apply()
    }

    @Test
    fun savedSessionIsRestoredOnTheNextStart() {
        saveSession("86400")
        app.onCreate()
        // A refresh token of "86400" lets the saved access token be restored as it was.
        assertEquals("saved", AppController.getToken())
        assertEquals("km-demo-app-key", AppController.getAppKey())
        assertEquals("10053", AppController.getGameId())
    }

    @Test
    fun sessionWithRefreshTokenZeroIsNotRestoredAndLogsInAgain() {
        // A refresh token of "0" is not restored. onCreate logs in again with the saved key, and
        // the server hands out a new token.
        saveSession("0")
        app.onCreate()
        await { AppController.getToken() != null }
        assertFalse(AppController.getToken() == "saved")
    }

    @Test
    fun processLifecycleTellsForegroundAndBackground() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        AppController.setAppKey("km-demo-app-key")
        // A queued request gives the move to the foreground work to do. The server then gets a
        // login whose body contains HOT.
        AppController.getPendingRequests().add {}
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(app.isForeground())
        await { requests("/sdk/login").any { it.contains("HOT") } }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(app.isForeground())
        // ON_STOP ends the session, and SessionTracker logs that.
        assertTrue(ShadowLog.getLogsForTag("SessionTracker").any { it.msg.startsWith("session finish") })
    }

    @Test
    fun setDebugEnabledSwitchesTestModeAndSilencesTheLog() {
        AppConfig.setTestMode(false)
        // The first argument sets test mode. With false as the second, the error log below prints
        // nothing, as the empty tag check at the end shows.
        bridge.km_setDebugEnabled(true, false)
        LogUtils.e("AppCoreTest", "hidden")
        assertTrue(AppConfig.isTestMode())
        bridge.km_setDebugEnabled(false, false)
        assertFalse(AppConfig.isTestMode())
        assertTrue(ShadowLog.getLogsForTag("AppCoreTest").isEmpty())
    }

    @Test
    fun logLevelsPassFromTheThresholdUp() {
        try {
            // With the threshold at WARN, the info line is dropped, while the warn and error lines
            // pass.
            LogUtils.setLogLevel(LogLevel.WARN.priority())
            LogUtils.i("AppCoreTest", "info")
            LogUtils.w("AppCoreTest", "warn")
            LogUtils.e("AppCoreTest", "error")
            assertEquals(listOf(Log.WARN, Log.ERROR), ShadowLog.getLogsForTag("AppCoreTest").map { it.type })
            // At SUPPRESS even assert is off, so SUPPRESS sits above ASSERT.
            LogUtils.setLogLevel(LogLevel.SUPPRESS.priority())
            assertFalse(LogUtils.isAssertEnabled())
            assertTrue(LogUtils.isSuppressEnabled())
        } finally {
            // LogUtils keeps its level statically, so VERBOSE is restored for the tests that
            // follow.
            LogUtils.setLogLevel(LogLevel.VERBOSE.priority())
        }
    }

    @Test
    fun noticeTappedWhileNotRunningReachesUnityAfterInit() {
        val notice = Intent().putExtra(NoticeClickActivity.EXTRA_DATA, "{\"id\":\"7\"}")
        // The tap comes while no game is running, so nothing can be sent to Unity yet.
        Robolectric.buildActivity(NoticeClickActivity::class.java, notice).create()
        assertTrue(unity("km_didScheduleLocalNoti").isEmpty())
        launchGame()
        initSdk()
        // After init, the held message reaches Unity once, with its data unchanged.
        assertEquals(listOf("{\"id\":\"7\"}"), unity("km_didScheduleLocalNoti"))
        // Once it has been sent, the entry is removed from AppController's pending messages.
        assertTrue(AppController.getPendingMessages().isEmpty())
        assertNull(AppController.getPendingMessages()["km_didScheduleLocalNoti"])
    }
}
