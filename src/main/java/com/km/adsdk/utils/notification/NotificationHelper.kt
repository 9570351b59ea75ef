/*
 * Posts local notifications on one reminder channel. On Android 8 and later, where posting
 * requires a channel, it creates that channel first.
 */
package com.km.adsdk.utils.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {
    private const val CHANNEL_ID = "km_sdk_reminder"

    /** Posts the notification on the SDK's reminder channel, opening pendingIntent when tapped. */
    fun sendLocalNotification(context: Context, title: String, subTitle: String, content: String, id: String?, pendingIntent: PendingIntent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the existing one, so this can run
            // before every post.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Uses a system icon when the app declares none, because a notification requires a small
        // icon.
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_popup_reminder
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setSubText(subTitle)
            .setContentText(content)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The hash of the id becomes the notification id, so a later post with the same id
        // replaces this one; a null id always maps to 0.
        manager.notify(id?.hashCode() ?: 0, notification)
    }
}
