package com.km.adsdk.utils.notification

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.km.adsdk.application.AppConfig
import java.util.concurrent.TimeUnit

object NotificationScheduler {
    /**
     * Enqueues ReminderWorker to run at triggerAtMillis; a notification of the same id replaces the one waiting.
     * params, the raw JSON from Unity (channelId and extra within), is the origin data that the click hands back.
     */
    fun schedule(
        context: Context?,
        id: String?,
        title: String?,
        content: String?,
        channelId: String?,
        triggerAtMillis: Long,
        extra: String?,
        params: String?
    ) {
        val input = Data.Builder()
            .putString("REMINDER_WORKER_DATA_ID", id)
            .putString("REMINDER_WORKER_DATA_TITLE", title)
            .putString("REMINDER_WORKER_DATA_CONTENT", content)
            .putString("REMINDER_WORKER_DATA_ORIGIN_DATA", params)
            .build()
        val delay = (triggerAtMillis - System.currentTimeMillis()).coerceAtLeast(0)
        val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(input)
            .build()
        val workManager = WorkManager.getInstance((context ?: AppConfig.getApplication()).applicationContext)
        workManager.enqueueUniqueWork(id ?: request.id.toString(), ExistingWorkPolicy.REPLACE, request)
    }
}
