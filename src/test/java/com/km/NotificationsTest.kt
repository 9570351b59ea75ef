/*
 * Checks local notifications from start to end. SDKBridge schedules each notice as unique
 * WorkManager work named after its id. That work posts a notification once its delay is met.
 * Tapping the notification opens NoticeClickActivity, which passes the notice's JSON to Unity. The
 * tests also cover remote notice clicks, the notification permission round trip through
 * PermissionProxyActivity, and push messages to the Firebase messaging service. WorkManager runs
 * with a synchronous executor and its test driver, so each test decides when a delay is over.
 */
package com.km

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.km.adsdk.application.AppController
import com.km.adsdk.firebase.service.MyFirebaseMessagingService
import com.km.adsdk.utils.notification.NoticeClickActivity
import com.km.adsdk.utils.permission.PermissionProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Local notifications, notice clicks, permissions and push. WorkManager, taps and the dialog are the host's part. */
class NotificationsTest : SdkTestBase() {
    /**
     * A notice with delaySeconds 60, which should be scheduled about 60 000 ms ahead.
     */
    private val notice = "{\"id\":\"daily\",\"title\":\"Ride\",\"content\":\"Your bike is ready\",\"delaySeconds\":60}"

    @Before
    fun startWorkManager() {
        // JUnit runs SdkTestBase's @Before first, so the host is set up before WorkManager starts.
        // The synchronous executor runs due work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Unique work is named by the notice id. The result is null when there is no such work, and
     * also when there is more than one.
     */
    private fun work(id: String): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(id).get().singleOrNull()

    /**
     * Lists every notification posted through the Robolectric notification manager.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Runs the notice's work as when its delay is over. */
    private fun runDue(id: String) = WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work(id)!!.id)

    @Test
    fun scheduleWithAndWithoutDelayIgnoresEmptyAndReportsBadJson() {
        launchGame()
        AppController.setAppKey("km-demo-app-key")
        bridge.km_scheduleLocalNoti(notice)
        bridge.km_scheduleLocalNoti("{\"id\":\"soon\",\"title\":\"Soon\"}")
        bridge.km_scheduleLocalNoti("")
        bridge.km_scheduleLocalNoti("{\"id\":")
        // With delaySeconds 60, the delay falls between 59 000 and 60 000 ms.
        assertTrue(work("daily")!!.initialDelayMillis in 59_000..60_000)
        // With no delaySeconds, the work waits about one second, between 900 and 1 000 ms.
        assertTrue(work("soon")!!.initialDelayMillis in 900..1_000)
        // Only two works carry the ReminderWorker tag, so the empty input and the bad JSON
        // scheduled nothing.
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag(com.km.adsdk.utils.notification.ReminderWorker::class.java.name).get().size)
        await { requests("/sdk/report").isNotEmpty() }
        // The bad JSON is the one input reported, under Notification.create.
        assertTrue(requests("/sdk/report").single().contains("\"where\":\"Notification.create\",\"code\":100000"))
    }

    @Test
    fun dueNoticesArePostedAndEachTapReachesUnityWithItsOwnData() {
        launchGame()
        bridge.km_scheduleLocalNoti(notice)
        bridge.km_scheduleLocalNoti("{\"id\":\"weekly\",\"title\":\"Race\",\"delaySeconds\":60}")
        runDue("daily")
        // Both notices come due, so two notifications are posted.
        runDue("weekly")
        val posted = notifications().single { shadowOf(it).contentTitle == "Ride" }
        // This is the intent that tapping the Ride notification would start.
        val tap = shadowOf(posted.contentIntent).savedIntent
        Robolectric.buildActivity(NoticeClickActivity::class.java, tap).create()
        // Unity gets the daily notice's full JSON and nothing from the weekly one, so each tap
        // carries its own notice's data.
        assertEquals(listOf(notice), unity("km_didScheduleLocalNoti"))
    }

    @Test
    fun dueNoticeIsSkippedWhileTheGameIsInTheForeground() {
        launchGame()
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_START puts the process in the foreground while the notice comes due.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        try {
            bridge.km_scheduleLocalNoti(notice)
            runDue("daily")
        } finally {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        assertTrue(notifications().isEmpty())
        // No notification is posted, yet the work still ends SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, work("daily")!!.state)
    }

    @Test
    fun remoteNoticeClickReportsTheRemoteType() {
        launchGame()
        // The open-notice action marks a remote notice, so its data goes to
        // km_didScheduleRemoteNoti rather than the local callback.
        val click = Intent(NoticeClickActivity.ACTION_OPEN_NOTICE).putExtra(NoticeClickActivity.EXTRA_DATA, "{\"push\":1}")
        Robolectric.buildActivity(NoticeClickActivity::class.java, click).create()
        assertEquals(listOf("{\"push\":1}"), unity("km_didScheduleRemoteNoti"))
    }

    /** Asks for the notification permission as init does, and answers the dialog with result. */
    private fun answerPermission(result: Int, rationale: Boolean): List<String> {
        val game = launchGame()
        // Clearing the log leaves only this call's SDKBridge lines to return.
        ShadowLog.clear()
        bridge.requestNotificationPermission()
        // requestNotificationPermission starts PermissionProxyActivity from the game, and the
        // proxy is then built from that intent.
        val asked = shadowOf(game).nextStartedActivity
        val proxy = Robolectric.buildActivity(PermissionProxyActivity::class.java, asked).create().get()
        // The rationale flag is set before the answer, because a denial with no rationale is
        // treated differently from a plain denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, rationale)
        proxy.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(result))
        // The proxy finishes once it has an answer.
        assertTrue(proxy.isFinishing)
        return ShadowLog.getLogsForTag("SDKBridge").map { it.msg }
    }

    @Test
    fun permissionGrantedDeniedAndPermanentlyDenied() {
        // The three cases are: granted, denied with a rationale to show, and denied with no
        // rationale. The last one is logged as permanently denied.
        assertEquals(listOf("通知权限已授予"), answerPermission(PackageManager.PERMISSION_GRANTED, false))
        assertEquals(listOf("通知权限被拒绝"), answerPermission(PackageManager.PERMISSION_DENIED, true))
        assertEquals(listOf("通知权限被永久拒绝"), answerPermission(PackageManager.PERMISSION_DENIED, false))
    }

    @Test
    fun emptyPermissionRequestFinishesWithoutAnswer() {
        // Built with no permissions to ask for, the proxy finishes at once and never makes a
        // request.
        val proxy = Robolectric.buildActivity(PermissionProxyActivity::class.java).create().get()
        assertTrue(proxy.isFinishing)
        assertTrue(shadowOf(proxy).lastRequestedPermission == null)
    }

    @Test
    fun pushMessageDataIsLogged() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The message carries one data entry, and the service logs the whole data map.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("ext", "{\"push\":1}") }))
        assertTrue(ShadowLog.getLogsForTag(MyFirebaseMessagingService.TAG).any { it.msg == "onMessageReceived: {ext={\"push\":1}}" })
    }
}
