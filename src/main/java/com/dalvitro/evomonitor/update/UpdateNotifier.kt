/*
 * Posts one new-version notification that opens the app's launch activity when tapped. It
 * registers the channel, builds a pending intent from the launch intent, then posts under a fixed
 * ID.
 */
package com.dalvitro.evomonitor.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.dalvitro.evomonitor.R

/**
 * 새 버전 알림 — 누르면 앱을 연다.
 */
object UpdateNotifier {
    private const val CHANNEL_ID = "evo_monitor_update"
    /**
     * Fixed ID, so each new post replaces the previous update notification instead of adding
     * another.
     */
    private const val NOTIFICATION_ID = 60

    /**
     * 알림을 보낼 수 없거나 앱의 실행 인텐트가 없으면 아무것도 하지 않는다.
     */
    fun notifyNewVersion(context: Context, version: String) {
        if (!NotificationAccess.canNotify(context)) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every post; re-creating a channel with the same ID keeps the existing channel.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.update_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // FLAG_UPDATE_CURRENT reuses the request-code-0 pending intent and refreshes its contents.
        val pending = PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The version is inserted by literal replacement of the "{버전}" token in the string
        // resource, not by format arguments.
        val n = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.update_ready).replace("{버전}", version))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        nm.notify(NOTIFICATION_ID, n)
    }
}
