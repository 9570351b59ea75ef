package com.km.adsdk.utils.notification

/** A local notification that Unity asks for (km_scheduleLocalNoti). */
data class NotificationModel(
    val id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val channelId: String? = null,
    val delaySeconds: Double? = null,
    val extra: String? = null
)
