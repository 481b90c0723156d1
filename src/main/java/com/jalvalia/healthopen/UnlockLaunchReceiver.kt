package com.jalvalia.healthopen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * BroadcastReceiver that starts the target app and records the launch result
 * (last_launch_result) for the on-screen log.
 */
class UnlockLaunchReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A request without the extra falls back to a fixed label; the path is also passed to recordOpened.
        val path = intent.getStringExtra(EXTRA_PATH) ?: "解除"
        val prefs = Prefs.get(context)
        val launch = context.packageManager.getLaunchIntentForPackage(StepChecker.TARGET_PACKAGE)
        // Without a launch intent nothing is recorded as opened, so the once-per-day guard stays
        // open.
        if (launch == null) {
            prefs.edit()
                .putString(Prefs.KEY_LAST_LAUNCH_RESULT, "${Prefs.nowString()} インテント解決失敗")
                .apply()
            Log.w(TAG, "No launch intent for ${StepChecker.TARGET_PACKAGE}")
            return
        }
        // A receiver's context is not an Activity, so starting an activity from it requires a new
        // task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(launch)
            // Record the launch only after the start succeeds.
            StepChecker.recordOpened(context, path)
            prefs.edit()
                .putString(
                    Prefs.KEY_LAST_LAUNCH_RESULT,
                    "${Prefs.nowString()} 起動しました（経路: $path）",
                )
                .apply()
            Log.i(TAG, "Unlock launch issued (path=$path)")
        } catch (t: Exception) {
            // The exception path skips recordOpened, so last_open_date is unchanged and a later
            // request can launch again today.
            HcDiagnostics.record(context, "UnlockLaunchReceiver", t)
            prefs.edit()
                .putString(
                    Prefs.KEY_LAST_LAUNCH_RESULT,
                    "${Prefs.nowString()} 例外: ${t.javaClass.simpleName}",
                )
                .apply()
        }
    }

    companion object {
        private const val TAG = "HealthOpen"
        const val ACTION_UNLOCK_LAUNCH = "com.jalvalia.healthopen.ACTION_UNLOCK_LAUNCH"
        private const val EXTRA_PATH = "path"

        /** Delay (ms) before the broadcast is sent when timing_delay is on. */
        private const val DELAY_MILLIS = 1000L

        /**
         * Issues a launch request for the target (broadcast → receiver).
         * - If timing_delay is ON (default): the broadcast is posted on the main looper
         *   after [DELAY_MILLIS]ms.
         * - If OFF: the broadcast is sent immediately with `sendBroadcast`.
         * [path] is recorded for diagnostics.
         */
        fun requestLaunch(context: Context, path: String) {
            // A key that was never written defaults to true, so the delay is on by default.
            val useDelay = Prefs.get(context).getBoolean(Prefs.KEY_TIMING_DELAY, true)

            // Explicit component intent, so only this receiver handles it.
            val fire = Intent(context, UnlockLaunchReceiver::class.java).apply {
                action = ACTION_UNLOCK_LAUNCH
                putExtra(EXTRA_PATH, path)
            }
            if (useDelay) {
                // Runs on the main thread after DELAY_MILLIS; the request is lost if the process
                // dies before then.
                Handler(Looper.getMainLooper()).postDelayed(
                    { context.sendBroadcast(fire) },
                    DELAY_MILLIS,
                )
            } else {
                context.sendBroadcast(fire)
            }
        }

    }
}
