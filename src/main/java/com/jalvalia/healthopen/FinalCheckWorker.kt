/*
 * Runs a daily check at 23:00 local time as a unique one-time WorkManager job that re-enqueues
 * itself after every run. doWork does nothing when the watch preference is off, and that run then
 * ends the chain. Otherwise it calls StepChecker.runWorker, records any exception through
 * HcDiagnostics, and schedules the next run. schedule and cancel act on the same unique work name,
 * so at most one pending run exists. Scheduling failures are recorded, not thrown.
 */
package com.jalvalia.healthopen

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FinalCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // When watching is disabled, no next run is scheduled, so the daily chain stays stopped
        // until schedule or enqueueNext is called again.
        if (!Prefs.get(applicationContext).getBoolean(Prefs.KEY_WATCH_ENABLED, false)) {
            return Result.success()
        }
        try {
            StepChecker.runWorker(applicationContext)
        } catch (e: Exception) {
            HcDiagnostics.record(applicationContext, "FinalCheckWorker", e)
        }
        // Rescheduling happens after the check whether it succeeded or threw, so one failure does
        // not break the daily chain.
        schedule(applicationContext, ExistingWorkPolicy.REPLACE)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "healthopen_final_check"
        private const val FINAL_HOUR = 23
        private const val FINAL_MINUTE = 0

        /**
         * Returns the milliseconds until the next 23:00:00.000 on the wall clock, for example 30
         * minutes at 22:30, or 23 hours 50 minutes at 23:10.
         */
        private fun delayUntilNextFinal(nowMillis: Long): Long {
            val next = Calendar.getInstance()
            next.timeInMillis = nowMillis
            next.set(Calendar.HOUR_OF_DAY, FINAL_HOUR)
            next.set(Calendar.MINUTE, FINAL_MINUTE)
            next.set(Calendar.SECOND, 0)
            next.set(Calendar.MILLISECOND, 0)
            // At exactly 23:00:00.000 the target equals now and is moved one day ahead, so the
            // delay is never zero. Calendar keeps the wall-clock time across a daylight-saving
            // change.
            if (next.timeInMillis <= nowMillis) next.add(Calendar.DAY_OF_YEAR, 1)
            return next.timeInMillis - nowMillis
        }

        fun schedule(context: Context, policy: ExistingWorkPolicy) {
            val request = OneTimeWorkRequest.Builder(FinalCheckWorker::class.java)
                .setInitialDelay(delayUntilNextFinal(System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .build()
            try {
                WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
            } catch (e: Exception) {
                HcDiagnostics.record(context, "FinalCheckWorker.schedule", e)
            }
        }

        /**
         * KEEP leaves an already pending run and its delay untouched, so calling this repeatedly
         * does not push the check back.
         */
        fun enqueueNext(context: Context) = schedule(context, ExistingWorkPolicy.KEEP)

        /**
         * Cancels by the unique work name, so it removes whichever run is pending no matter how it
         * was enqueued.
         */
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            } catch (e: Exception) {
                HcDiagnostics.record(context, "FinalCheckWorker.cancel", e)
            }
        }
    }
}
