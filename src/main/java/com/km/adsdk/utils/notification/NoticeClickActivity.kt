/*
 * Handles a notification tap without showing any screen of its own. It brings up the app's launch
 * activity, labels the event remote or local from the intent action, and then either queues it
 * with AppController or sends it through NotificationSender before finishing.
 */
package com.km.adsdk.utils.notification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.km.adsdk.application.AppController
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.NotificationSender

class NoticeClickActivity: Activity() {

    val TAG = "NoticeClickActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the package has no launch activity; then nothing is started, but the
        // event is still routed.
        val startApp = packageManager.getLaunchIntentForPackage(packageName)
        startApp?.let {
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(it)
        }

        val action = intent?.action
         // Any action other than ACTION_OPEN_NOTICE, including none, counts as local;
         // ReminderWorker's intent sets no action, so its taps come out local.
         val type = if (ACTION_OPEN_NOTICE == action) {
            "km_didScheduleRemoteNoti"
        } else {
            "km_didScheduleLocalNoti"
        }
        val data = intent?.getStringExtra(EXTRA_DATA)
        LogUtils.i(TAG, "onCreate action:$action data: $data")
        // Send right away when the app is running, otherwise hand the event to the controller
        if (!AppController.isAppRunning()) {
            AppController.addPage(type, data)
        } else {
            NotificationSender.sendNotification(type, data)
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.i(TAG, "onDestroy")
    }

    companion object {
        const val EXTRA_DATA = "ext"
        const val ACTION_OPEN_NOTICE = "com.km.adsdk.OPEN_NOTICE"
    }

}
