/*
 * Checks SDKBridge's calls that talk to the test server: init, login, account deletion, error
 * reports and push tokens. It also checks how expired or invalid tokens lead to a fresh login.
 * SdkTestBase starts the server before each test, with tokens valid for 60 000 ms. Tests read what
 * the server received with requests() and what Unity got with unity().
 */
package com.km

import com.km.adsdk.application.AppController
import com.km.adsdk.application.BaseApplication
import com.km.adsdk.data.model.UserInfo
import com.km.adsdk.firebase.service.MyFirebaseMessagingService
import com.km.adsdk.utils.DeviceInfo
import com.km.adsdk.utils.permission.PermissionProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class ServerJobsTest : SdkTestBase() {
    @Test
    fun initWithKnownKeyAnswersInitInfoAndAsksForNotifications() {
        val game = launchGame()
        initSdk()
        val answer = unity("km_didInited").single()
        // A successful init answers with code 0 and the init config, and the answer includes this
        // device's id.
        assertTrue(answer, answer.startsWith("{\"code\":0,\"data\":{\"initConfig\":{\"maxLevel\":50"))
        assertTrue(answer.contains(DeviceInfo.getDeviceId()))
        // A full config for this key turns on six modules.
        assertEquals(6, AppController.getEnabledModules().size)
        assertEquals("10053", AppController.getGameId())
        // With a game activity present, init asks for POST_NOTIFICATIONS alone through
        // PermissionProxyActivity.
        val asked = shadowOf(game).nextStartedActivity
        assertEquals(PermissionProxyActivity::class.java.name, asked.component!!.className)
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.getStringArrayExtra(PermissionProxyActivity.EXTRA_PERMISSIONS)!!.toList())
    }

    @Test
    fun initAnswersEachFailure() {
        launchGame()
        initSdk("unknown-key")
        // An unknown key fails with "app key invalid".
        assertEquals("{\"code\":-1,\"data\":\"app key invalid\"}", unity("km_didInited").last())
        // With the server stopped, init fails with "Get init config fail". initSdk returns on the
        // earlier answer, so the test waits for a second one.
        server!!.stop()
        initSdk()
        await { unity("km_didInited").size == 2 }
        assertEquals("{\"code\":-1,\"data\":\"Get init config fail\"}", unity("km_didInited").last())
    }

    @Test
    fun initWithoutBaseApplicationAnswersThenThrows() {
        // With BaseApplication's static app cleared, init first answers Unity with code -1 and
        // then throws. The finally block restores the field for tearDownHost.
        ReflectionHelpers.setStaticField(BaseApplication::class.java, "app", null)
        try {
            bridge.km_initAdSDK("km-demo-app-key")
            fail("no exception")
        } catch (e: Exception) {
            assertTrue(e.message!!.startsWith("You must extends BaseApplication"))
        } finally {
            ReflectionHelpers.setStaticField(BaseApplication::class.java, "app", app)
        }
        assertEquals("{\"code\":-1,\"data\":\"BaseApplication not configured in AndroidManifest\"}", unity("km_didInited").single())
    }

    @Test
    fun loginAnswersTheUser() {
        AppController.setAppKey("km-demo-app-key")
        bridge.km_login()
        val answer = awaitUnity("km_didLogin")
        // A successful login answers code 0 with the new token in its data.
        assertTrue(answer, answer.startsWith("{\"code\":0,") && answer.contains(AppController.getToken()!!))
        AppController.setAppKey("unknown-key")
        bridge.km_login()
        await { unity("km_didLogin").size == 2 }
        // An unknown key gives code 100008.
        assertEquals("{\"code\":100008,\"data\":\"app key invalid\"}", unity("km_didLogin").last())
    }

    @Test
    fun deleteAccountLogsInFirstWhenNeeded() {
        AppController.setAppKey("km-demo-app-key")
        // There is no token yet, because setUpHost's login failed. So deletion first logs in,
        // which is the single login request.
        bridge.km_deleteAccount()
        assertEquals("{\"code\":0,\"data\":\"account deleted\"}", awaitUnity("km_didDeleteAccount"))
        assertEquals(1, requests("/sdk/login").size)
        // Once the account is deleted, the session is dropped.
        assertNull(AppController.getToken())
    }

    @Test
    fun badEventJsonIsReportedToTheServer() {
        AppController.setAppKey("km-demo-app-key")
        // Even without init, a bad event JSON is reported to the server as PROCEDURE_ERROR.
        bridge.km_firebaseReportEvent("{bad")
        await { requests("/sdk/report").isNotEmpty() }
        val report = requests("/sdk/report").single()
        assertTrue(report, report.contains("\"type\":\"PROCEDURE_ERROR\",\"where\":\"Firebase.reportEvent\",\"code\":100000"))
    }

    @Test
    fun newPushTokenReachesTheServer() {
        AppController.setAppKey("km-demo-app-key")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The empty token is not sent, so only push-1 reaches /sdk/push/token.
        service.onNewToken("")
        service.onNewToken("push-1")
        await { requests("/sdk/push/token").isNotEmpty() }
        assertEquals(listOf("/sdk/push/token {\"pushToken\":\"push-1\"}"), requests("/sdk/push/token"))
    }

    @Test
    fun expiredTokenLogsInAgainAtMostOnceIn15Seconds() {
        // Tokens with a max age of 0 are expired as soon as they are issued.
        startServer(0)
        // Moving the clock on 16 s passes the 15-second limit, so the first new login is not held
        // back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
        AppController.setAppKey("km-demo-app-key")
        bridge.km_deleteAccount()
        await { unity("km_didDeleteAccount").isNotEmpty() && AppController.getToken() != null }
        // The deletion is rejected with 100006 for the expired token, and a new login follows.
        assertTrue(unity("km_didDeleteAccount").single().startsWith("{\"code\":100006,"))
        // A second deletion within 15 s still meets an expired token but starts no third login.
        // The sleep and idle give any late login time to arrive before the count.
        bridge.km_deleteAccount()
        await { unity("km_didDeleteAccount").size == 2 }
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, requests("/sdk/login").size)
    }

    @Test
    fun invalidTokenLogsOutAndLogsInAgain() {
        AppController.setAppKey("km-demo-app-key")
        // A token the server never issued is rejected with 100007. The SDK then logs out and logs
        // in once with the app key.
        AppController.login(UserInfo("user", "forged", "86400"))
        bridge.km_deleteAccount()
        assertTrue(awaitUnity("km_didDeleteAccount").startsWith("{\"code\":100007,"))
        await { AppController.getToken() != null }
        assertNotEquals("forged", AppController.getToken())
        assertEquals(1, requests("/sdk/login").size)
    }
}
