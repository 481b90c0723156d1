/*
 * Builds and posts one high-importance notification showing the current step count. Tapping it
 * opens the target package's launch screen, or this app's MainActivity when that package cannot be
 * launched. The channel is registered on every call before posting. Because the notification id is
 * fixed, a later post replaces the earlier one instead of stacking.
 */
package com.jalvalia.healthopen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 当日ステップが閾値に達した旨の通知を出す。 */
object Notifier {

    private const val CHANNEL_ID = "healthopen_reminder"
    private const val NOTIFICATION_ID = 1001

    fun postThresholdReached(context: Context, steps: Long) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "歩数達成リマインド",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "5,000歩を達成した日に、楽天ヘルスケアを開くための通知"
        }
        // The channel must exist before notify on Android 8+, and registering the same id again is
        // harmless.
        nm.createNotificationChannel(channel)

        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // entry, and the elvis then falls back to MainActivity. NEW_TASK is needed because the
        // start comes from outside an activity.
        val launch = context.packageManager
            .getLaunchIntentForPackage(StepChecker.TARGET_PACKAGE)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its intent
        // each time.
        val pi = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("5,000歩を達成しました")
            .setContentText("楽天ヘルスケアを開いて歩数を確認してください（現在 %,d 歩）".format(steps))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        try {
            nm.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS 未許可。
        }
    }
}
