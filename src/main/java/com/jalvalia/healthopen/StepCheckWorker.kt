/*
 * Runs the step check about hourly through WorkManager and does nothing while watching is off in
 * Prefs. enqueue registers one unique periodic job by name, and cancel removes it by that same
 * name.
 */
package com.jalvalia.healthopen

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * WorkManager による定期的な歩数チェック。監視が無効なら何もしない。
 */
class StepCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = Prefs.get(applicationContext)
        // An unset flag counts as off, and returning success keeps the periodic schedule without a
        // retry.
        if (!prefs.getBoolean(Prefs.KEY_WATCH_ENABLED, false)) return Result.success()
        try {
            StepChecker.runWorker(applicationContext)
        } catch (e: Exception) {
            HcDiagnostics.record(applicationContext, "StepCheckWorker", e)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "step_check_periodic"

        fun enqueue(context: Context) {
            val request = PeriodicWorkRequest.Builder(StepCheckWorker::class.java, 1, TimeUnit.HOURS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Failures are only recorded, so callers can cancel without handling errors.
         */
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            } catch (e: Exception) {
                HcDiagnostics.record(context, "StepCheckWorker.cancel", e)
            }
        }
    }
}
