package com.belvetec.ang.update

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException

class AppUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (!AppUpdater.enabled(applicationContext)) return Result.success()
        // The APK is fetched ahead only on an unmetered network; on a metered one the user
        // starts the download from the notification.
        val metered = applicationContext.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered != false
        return try {
            AppUpdater.check(applicationContext, download = !metered, automatic = true)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure()
        }
    }

    companion object {
        private const val PERIODIC = "app-update"
        private const val NOW = "app-update-now"

        /** force also checks at once, e.g. after the feed address changed. */
        fun schedule(context: Context, force: Boolean = false) {
            val work = WorkManager.getInstance(context)
            if (!AppUpdater.enabled(context)) {
                work.cancelUniqueWork(PERIODIC)
                work.cancelUniqueWork(NOW)
                return
            }
            val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // KEEP, so opening the app does not push the next check further away each time.
            work.enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AppUpdateWorker>(12, TimeUnit.HOURS).setConstraints(online).build(),
            )
            if (force) {
                work.enqueueUniqueWork(
                    NOW, ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequestBuilder<AppUpdateWorker>().setConstraints(online).build(),
                )
            }
        }
    }
}
