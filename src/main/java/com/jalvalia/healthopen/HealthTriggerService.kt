/*
 * Accessibility service that notices device unlocks in two ways: an ACTION_USER_PRESENT receiver
 * registered while connected, and window-change events checked against a saw-lock flag in
 * preferences. Both routes go through runUnlockCheck. It honours the watch switch and a
 * three-minute throttle stored in preferences, then runs StepChecker.evaluateForUnlock in a
 * main-thread coroutine. If the outcome is READY_TO_LAUNCH, it asks UnlockLaunchReceiver to
 * launch, passing a label naming the route. onDestroy unregisters the receiver, cancels the scope
 * and clears instance only if it still points to this service.
 */
package com.jalvalia.healthopen

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HealthTriggerService : AccessibilityService() {

    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later checks. The Main
     * dispatcher runs the launched work on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var receiver: BroadcastReceiver? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this

        val unlockReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_USER_PRESENT) {
                    runUnlockCheck("解除ブロードキャスト")
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, while older
        // versions use the unflagged call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(unlockReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(unlockReceiver, filter)
        }
        // The receiver is stored so that onDestroy can unregister it. Without that, the receiver
        // would outlive the service.
        receiver = unlockReceiver

        Log.i(TAG, "Health trigger service connected")
    }

    override fun onDestroy() {
        receiver?.let {
            // Unregister failures, such as a receiver that was never registered, are ignored so
            // teardown continues to cancel the scope.
            try {
                unregisterReceiver(it)
            } catch (ignored: Exception) {
            }
        }
        receiver = null
        scope.cancel()
        // The identity check keeps a teardown from wiping a newer instance that has already
        // connected.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Only window-state and window-list changes trigger evaluation, and all other event types
        // are ignored.
        val watched = event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
            event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED
        if (watched) evaluateTrigger()
    }

    override fun onInterrupt() {
    }

    // Remembers that the lock screen was seen, so the next interactive unlocked state counts as an unlock.
    private fun evaluateTrigger() {
        val prefs = Prefs.get(this)
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        // While locked, it only marks the flag, writing it only when unset to avoid a preference
        // write on every window event.
        if (km.isKeyguardLocked) {
            if (!prefs.getBoolean(Prefs.KEY_SAW_LOCK, false)) {
                prefs.edit().putBoolean(Prefs.KEY_SAW_LOCK, true).apply()
            }
            return
        }

        val wasLocked = prefs.getBoolean(Prefs.KEY_SAW_LOCK, false)
        // An unlocked but non-interactive screen leaves the flag set, so the check waits for an
        // interactive state. The flag is cleared before checking, so one lock cycle yields at most
        // one check from this route.
        if (pm.isInteractive && wasLocked) {
            prefs.edit().putBoolean(Prefs.KEY_SAW_LOCK, false).apply()
            runUnlockCheck("画面イベント")
        }
    }

    private fun runUnlockCheck(path: String) {
        val prefs = Prefs.get(this)
        // With watching off, the method returns before touching the throttle timestamp.
        if (!prefs.getBoolean(Prefs.KEY_WATCH_ENABLED, false)) return

        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong(Prefs.KEY_LAST_UNLOCK_CHECK_MILLIS, 0L)
        // Throttle example: a last check at 10:00:00 blocks calls until 10:03:00, when the
        // difference reaches 180000 and is no longer below the limit. This also drops the second
        // route when both fire for one unlock. If the clock moves backwards, the negative
        // difference blocks checks until time catches up.
        if (now - lastCheck < THROTTLE_MILLIS) return
        // The timestamp is saved before the async check, so the throttle applies even if the check
        // later fails.
        prefs.edit().putLong(Prefs.KEY_LAST_UNLOCK_CHECK_MILLIS, now).apply()

        scope.launch {
            try {
                val result = StepChecker.evaluateForUnlock(this@HealthTriggerService)
                if (result.outcome == StepChecker.Outcome.READY_TO_LAUNCH) {
                    UnlockLaunchReceiver.requestLaunch(this@HealthTriggerService, path)
                }
            } catch (e: Exception) {
                // Cancellation from onDestroy is rethrown so it is not logged as an error. Other
                // exceptions are recorded.
                if (e is CancellationException) throw e
                HcDiagnostics.record(this@HealthTriggerService, "unlockCheck", e)
            }
        }
    }

    companion object {
        @Volatile
        var instance: HealthTriggerService? = null
            private set
        private const val TAG = "HealthOpen"
        /**
         * Three minutes, that is 180000 ms, between unlock checks.
         */
        private const val THROTTLE_MILLIS: Long = 3 * 60_000L
    }
}
