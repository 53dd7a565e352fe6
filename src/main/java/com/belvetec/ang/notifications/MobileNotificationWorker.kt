/*
 * Keeps the mobile inbox in sync in the background. WorkManager runs doWork every hour, and once
 * soon after each schedule call, but only while a network is connected. doWork hands the work to
 * MobileInbox.sync and maps how it ends to a WorkManager result. No sync happens until schedule
 * has been called.
 */
package com.belvetec.ang.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit

class MobileNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Any exception other than IOException escapes doWork, and WorkManager records that run as
     * failed with no retry.
     */
    override suspend fun doWork(): Result = try {
        MobileInbox.sync(applicationContext)
        Result.success()
    } catch (_: IOException) {
        // Only an unreachable service is worth a retry; a rejected code or a malformed batch
        // stays the same until the subscription or the server changes.
        Result.retry()
    }

    companion object {
        private const val NAME = "pro1_mobile_inbox"

        // Called on every app start: KEEP leaves a queued run alone, and MobileInbox throttles
        // syncs that come too close together.
        fun schedule(context: Context) {
            val work = WorkManager.getInstance(context)
            val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            work.enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<MobileNotificationWorker>(1, TimeUnit.HOURS).setConstraints(online).build(),
            )
            // The one-time request gives a prompt sync instead of waiting up to an hour for the
            // periodic run. KEEP only holds off while an earlier one-time run is still pending, so
            // a finished one does not block a new one.
            work.enqueueUniqueWork(
                "$NAME-now",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MobileNotificationWorker>().setConstraints(online).build(),
            )
        }
    }
}
