/*
 * Drains the diagnostics queue over HTTP, either periodically or on demand after a report. doWork
 * takes the store's outbox, posts each body to its reports or metrics endpoint and deletes the ids
 * the answer lists as accepted. kick queues an immediate pass and schedule a six-hourly one; both
 * run only with a connected network.
 */
package com.belvetec.ang.diagnostics

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads the queued reports and metric batches and drops what the server acknowledged. */
class ReportWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val store = Diagnostics.store(applicationContext)
        return try {
            // Each upload is acknowledged as soon as it returns. A failure midway keeps what
            // earlier calls already dropped and leaves only the rest for the retry.
            store.outbox().forEach { (endpoint, body) -> store.accept(send(endpoint, body)) }
            Result.success()
        } catch (e: Exception) {
            // What was not acknowledged stays queued (up to 7 days) for the retry.
            Result.retry()
        }
    }

    private fun send(endpoint: String, body: JsonObject): List<String> = client.newCall(Request.Builder()
        .url("$ENDPOINT/$endpoint")
        .header("User-Agent", "PRO1VPN-Android/1.0.23")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Report service answered ${response.code}")
            // A missing accepted array yields an empty list, so nothing is dropped for that body.
            JsonParser.parseString(response.body.string()).asJsonObject
                .getAsJsonArray("accepted")?.map { it.asString }.orEmpty()
        }

    companion object {
        private const val ENDPOINT = "https://service.example/api/diagnostics"
        /**
         * One client is shared by every worker run; the 30-second timeout covers the whole call.
         */
        private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // An upload already running may have read the queue before this report: append a pass.
        fun kick(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork("pro1-reports-now", ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<ReportWorker>().setConstraints(network).build())
        }

        // The periodic pass sends what a kick left behind (no network then, or a failed upload).
        fun schedule(context: Context) {
            // KEEP leaves an existing schedule untouched, so calling this on every launch does not
            // reset the 6-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("pro1-reports", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ReportWorker>(6, TimeUnit.HOURS).setConstraints(network).build())
        }
    }
}
