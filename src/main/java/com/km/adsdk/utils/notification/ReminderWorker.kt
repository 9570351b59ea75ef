package com.km.adsdk.utils.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.km.adsdk.application.BaseApplication
import com.km.adsdk.utils.LogUtils

class ReminderWorker(val context: Context, val workerParams: WorkerParameters): Worker(context, workerParams) {
    companion object {
        const val TAG ="ReminderWorker"
    }
    override fun doWork(): Result {
        val id = workerParams.inputData.getString("REMINDER_WORKER_DATA_ID")
        // Missing text fields become empty strings. The id and originData can stay null.
        val title = workerParams.inputData.getString("REMINDER_WORKER_DATA_TITLE") ?: ""
        val subTitle = workerParams.inputData.getString("REMINDER_WORKER_DATA_SUB_TITLE") ?: ""
        val content = workerParams.inputData.getString("REMINDER_WORKER_DATA_CONTENT") ?: ""
        val originData = workerParams.inputData.getString("REMINDER_WORKER_DATA_ORIGIN_DATA")
        // Defaults to true when absent, so reminders are hidden in the foreground unless the
        // caller opts out.
        val backgroundOnly = workerParams.inputData.getBoolean("REMINDER_WORKER_DATA_BACKGROUND_ONLY", true)
        // Skipping while the app is in the foreground still returns success, so WorkManager does
        // not retry.
        if (backgroundOnly && BaseApplication.getInstance().isForeground()) {
            // 应用处于前台，不展示通知
            LogUtils.i(TAG, "应用处于前台，不展示通知")
            return Result.success()
        }
        // No action is set, so NoticeClickActivity treats this click as a local notification.
        val destinationIntent = Intent(context, NoticeClickActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(NoticeClickActivity.EXTRA_DATA, originData)
        }
        // The request code follows the notification's id, so each reminder keeps its own
        // PendingIntent and originData; FLAG_UPDATE_CURRENT only refreshes the same reminder.
        val destinationPendingIntent =
            PendingIntent.getActivity(context, id?.hashCode() ?: 0, destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        NotificationHelper.sendLocalNotification(context, title, subTitle, content, id, destinationPendingIntent)
        return Result.success()
    }

}
