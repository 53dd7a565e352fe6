/*
 * Schedules the periodic subscription refresh through WorkManager and posts a summary notification
 * after each run. sync sets up one unique periodic request that needs a network and may be called
 * on every start; UpdateTask refreshes all subscriptions and calls notify when the setting allows
 * and there is something to report.
 */
package com.belvetec.ang.handler

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.settings.ClientPreferences
import java.util.concurrent.TimeUnit

/** The periodic subscription refresh, every "pro1_sub_interval" minutes. */
object SubscriptionUpdater {
    /**
     * Unique work name, so only one schedule exists at a time.
     */
    private const val WORK = "pro1_subscription_update"
    private const val CHANNEL = "pro1vpn_subscriptions"
    /**
     * A fixed id, so each summary replaces the previous one.
     */
    private const val ID = 742

    fun sync() {
        // 15 minutes is WorkManager's shortest period.
        val minutes = ClientPreferences.number(ClientPreferences.INTERVAL, 360, 15, 1440).toLong()
        // With the default of 360 minutes the refresh runs about four times a day, and only while
        // a network is connected.
        val request = PeriodicWorkRequestBuilder<UpdateTask>(minutes, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps the running schedule, so calling this on every start does not refresh at once.
        WorkManager.getInstance(AngApplication.application)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun notify(context: Context, result: SubscriptionUpdateResult) {
        // From Android 13 the summary is silently skipped without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val title = context.getString(R.string.pro1_settings_102)
        val notifications = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
        }
        // The counts fill the string in the order updated, loaded servers, failures.
        val text = AppText.text(R.string.pro1_text_21f5d2f1e7, result.updatedCount, result.configCount, result.failureCount)
        // Auto-cancel lets a tap dismiss the summary.
        notifications.notify(
            ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_pro1_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * Created by WorkManager for each run; it keeps no state between runs.
     */
    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            // Refreshes every subscription at once.
            val result = AngConfigManager.updateConfigViaSubAll()
            // Without any subscription there was nothing to report.
            if (ClientPreferences.bool(ClientPreferences.SUB_NOTIFY, true) && result.updatedCount + result.failureCount > 0) {
                notify(applicationContext, result)
            }
            // Success even when some subscriptions failed, so the next run waits for the scheduled
            // time.
            return Result.success()
        }
    }
}
