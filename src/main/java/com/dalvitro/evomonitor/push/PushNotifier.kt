/*
 * Posts local notifications on one high-importance channel and creates that channel before each
 * post; tapping a notification opens the app's launch activity. Posting stops silently when
 * notifications are not allowed, the manager is unavailable, or the package has no launch intent.
 */
package com.dalvitro.evomonitor.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.dalvitro.evomonitor.R
import com.dalvitro.evomonitor.update.NotificationAccess

/**
 * 로컬 알림 표시. 채널은 멱등 생성(푸시는 즉시 보이게 HIGH).
 * 알림을 누르면 앱의 실행 인텐트를 연다.
 */
object PushNotifier {
    const val CHANNEL_ID = "evo_monitor_alerts"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel with an existing ID does not duplicate it, so calling this before
        // every post is harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /** 알림이 허용되지 않았으면 no-op. */
    fun show(context: Context, text: String, id: Int) {
        if (!NotificationAccess.canNotify(context)) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(context)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        val pending = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Posting with an ID that is already showing replaces that notification instead of adding
        // another.
        manager.notify(id, notification)
    }
}
