package com.jalvalia.healthopen

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.health.connect.client.HealthConnectClient

/**
 * Centralized logic for the "steps >= 5,000 -> open the target app once per day"
 * feature, so the threshold, once-per-day guard and launch target live in one place.
 */
object StepChecker {

    private const val TAG = "HealthOpen"

    /**
     * Inclusive limit: 5,000 steps qualifies, 4,999 does not.
     */
    const val THRESHOLD = 5_000L

    /** Package name of the app to open. */
    const val TARGET_PACKAGE = "jp.co.rakuten.health.android"

    /** Outcome of a single check run, used for UI feedback. */
    enum class Outcome {
        OPENED,
        NOTIFIED,
        READY_TO_LAUNCH,
        ALREADY_OPENED_TODAY,
        ALREADY_NOTIFIED_TODAY,
        BELOW_THRESHOLD,
        NO_PERMISSION,
        SDK_UNAVAILABLE,
        TARGET_NOT_FOUND,
        LAUNCH_FAILED,
        ERROR,
    }

    /**
     * Any failure from readSteps carries steps = -1, so callers can tell failure from a real count
     * of zero.
     */
    data class Result(
        val outcome: Outcome,
        val steps: Long,
        /** Filled only for ERROR / LAUNCH_FAILED: the failure details for the on-screen log. */
        val error: String? = null,
    )

    /**
     * Reads today's step count and persists it for display (last_steps / last_check_at).
     * On success returns BELOW_THRESHOLD carrying the step count; callers apply the
     * threshold themselves. A negative step count means the read did not succeed.
     */
    private suspend fun readSteps(context: Context): Result {
        /**
         * The SDK check runs before the permission check, so an unavailable SDK reports
         * SDK_UNAVAILABLE and never NO_PERMISSION.
         */
        if (HealthSteps.sdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return Result(Outcome.SDK_UNAVAILABLE, -1L)
        }
        // null means the permission state could not be read
        val granted = HealthSteps.hasPermission(context)
            ?: return Result(Outcome.ERROR, -1L, error = HcDiagnostics.lastError)
        if (!granted) {
            return Result(Outcome.NO_PERMISSION, -1L)
        }
        val steps = HealthSteps.todaySteps(context)
            // Error occurred at step count reading stage: pass HcDiagnostics.lastError to the on-screen log
            ?: return Result(Outcome.ERROR, -1L, error = HcDiagnostics.lastError)

        /**
         * Written only after a successful read, so a failed read leaves the previous last_steps
         * and last_check_at in place.
         */
        Prefs.get(context).edit()
            .putLong(Prefs.KEY_LAST_STEPS, steps)
            .putString(Prefs.KEY_LAST_CHECK_AT, Prefs.nowString())
            .apply()

        /**
         * BELOW_THRESHOLD here only marks success; callers must check steps against THRESHOLD
         * themselves.
         */
        return Result(Outcome.BELOW_THRESHOLD, steps)
    }

    /**
     * Full interactive pipeline: read steps, apply threshold + once-per-day guard,
     * then start the target app directly and record last_open_date / last_run_at.
     */
    suspend fun runInteractive(context: Context, source: String): Result {
        val step = readSteps(context)

        // A negative count means readSteps failed, and its Result is passed up unchanged; zero
        // steps still continues.
        if (step.steps < 0L)
            return step

        val steps = step.steps
        if (steps < THRESHOLD) {
            return Result(Outcome.BELOW_THRESHOLD, steps)
        }

        // step >= 5,000
        val prefs = Prefs.get(context)
        val today = Prefs.todayString()

        // A missing key reads as null and never equals today, so the first qualifying run goes on
        // to launch.
        if (prefs.getString(Prefs.KEY_LAST_OPEN_DATE, null) == today) {
            return Result(Outcome.ALREADY_OPENED_TODAY, steps)
        }

        val launch = context.packageManager.getLaunchIntentForPackage(TARGET_PACKAGE)
            ?: return Result(Outcome.TARGET_NOT_FOUND, steps)
        // Needed because context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(launch)
        } catch (e: Exception) {
            Log.w(TAG, "startActivity threw: ${e.message}")
            // No date is recorded on failure, so a later run retries the launch the same day.
            return Result(Outcome.LAUNCH_FAILED, steps, "${e.javaClass.name}: ${e.message}")
        }

        // Reached only when startActivity did not throw, so the once-per-day guard is set only for
        // an issued launch.
        recordOpened(context, source)
        Log.i(TAG, "Opened $TARGET_PACKAGE (steps=$steps, source=$source)")
        return Result(Outcome.OPENED, steps)
    }

    /**
     * Evaluates whether the app **should be launched** at unlock time, without launching it
     * (writes last_steps but does not issue the launch and does not update last_open_date).
     * Returns READY_TO_LAUNCH when the threshold is reached and nothing was opened today.
     */
    suspend fun evaluateForUnlock(context: Context): Result {
        val step = readSteps(context)

        if (step.steps < 0L)
            return step

        val steps = step.steps
        if (steps < THRESHOLD) {
            return Result(Outcome.BELOW_THRESHOLD, steps)
        }

        // step >= 5,000
        if (Prefs.get(context).getString(Prefs.KEY_LAST_OPEN_DATE, null) == Prefs.todayString()) {
            return Result(Outcome.ALREADY_OPENED_TODAY, steps)
        }
        // last_open_date is not written here; it is set only by recordOpened after the launch
        // actually starts.
        return Result(Outcome.READY_TO_LAUNCH, steps)
    }

    /**
     * Records the once-per-day guard and last-run result for a successful launch.
     */
    fun recordOpened(context: Context, source: String) {
        Prefs.get(context).edit()
            .putString(Prefs.KEY_LAST_OPEN_DATE, Prefs.todayString())
            .putString(Prefs.KEY_LAST_RUN_AT, "${Prefs.nowString()}（$source）")
            .apply()
    }

    /**
     * Background pipeline: once the threshold is reached it posts a notification instead
     * of launching. The once-per-day guard uses a separate last_notified_date in addition
     * to last_open_date, so a notification is dispatched at most once per day. Never sets
     * last_open_date.
     */
    suspend fun runWorker(context: Context): Result {
        val step = readSteps(context)

        if (step.steps < 0L)
            return step

        val steps = step.steps
        if (steps < THRESHOLD) {
            return Result(Outcome.BELOW_THRESHOLD, steps)
        }

        // step >= 5,000
        val prefs = Prefs.get(context)
        val today = Prefs.todayString()

        // The open guard is checked first, so a day with a launch reports ALREADY_OPENED_TODAY
        // even if a notification was also sent.
        if (prefs.getString(Prefs.KEY_LAST_OPEN_DATE, null) == today) {
            return Result(Outcome.ALREADY_OPENED_TODAY, steps)
        }
        if (prefs.getString(Prefs.KEY_LAST_NOTIFIED_DATE, null) == today) {
            return Result(Outcome.ALREADY_NOTIFIED_TODAY, steps)
        }
        Notifier.postThresholdReached(context, steps)
        // Saved after posting, so if postThresholdReached throws, no date is stored and the next
        // run tries again.
        prefs.edit().putString(Prefs.KEY_LAST_NOTIFIED_DATE, today).apply()

        Log.i(TAG, "Worker notified (steps=$steps)")
        return Result(Outcome.NOTIFIED, steps)
    }

    /** Records that the threshold notification was dispatched today. */
    fun recordNotified(context: Context) {
        // Writes the same key runWorker sets after posting.
        Prefs.get(context).edit()
            .putString(Prefs.KEY_LAST_NOTIFIED_DATE, Prefs.todayString())
            .apply()
    }
}
