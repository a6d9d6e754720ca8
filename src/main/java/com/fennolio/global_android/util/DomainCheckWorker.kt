/*
 * Runs a domain health check in the background through WorkManager and decides whether the run
 * succeeded or should be retried. doWork fetches the health checker from the DomainManager
 * singleton and runs a full check. schedule registers the worker as a single named periodic job
 * that only runs while a network connection is available.
 */
package com.fennolio.global_android.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennolio.global_android.domain.DomainManager
import java.util.concurrent.TimeUnit

class DomainCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            Logger.log("DomainCheckWorker: Starting health check")
            val healthChecker = DomainManager.getInstance().healthChecker
            healthChecker.performFullCheck()
            Logger.log("DomainCheckWorker: Health check completed")
            Result.success()
        } catch (e: Exception) {
            Logger.log("DomainCheckWorker failed: ${e.message}")
            // Any exception asks WorkManager to run this attempt again later with backoff, instead
            // of waiting for the next period.
            Result.retry()
        }
    }

    companion object {
        /**
         * Unique name that enqueueUniquePeriodicWork uses to detect an existing registration.
         */
        private const val WORK_NAME = "domain_check_work"

        /**
         * Schedules periodic domain health checks every 15 minutes.
         */
        fun schedule(context: Context) {
            // A run is deferred until the device has a connected network.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val periodicWork = PeriodicWorkRequest.Builder(
                DomainCheckWorker::class.java, 15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already enqueued job with this name untouched, so calling schedule on
            // every app start does not restart the 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWork
            )
        }
    }
}
