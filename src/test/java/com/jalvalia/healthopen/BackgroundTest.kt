/*
 * Drives the app's background paths in Robolectric: WorkManager's hourly step check and the 23:00
 * final check, the threshold notification, the accessibility service that opens the target app
 * after an unlock, and the delayed launch request. Each test starts from Host.boot with Health
 * Connect installed and step reading granted, then adds steps with Host.walkToday. Workers run on
 * WorkManager's own threads or through the system job service. Results are read from unique-work
 * queries, the shadowed notification manager, Host.started and the app's preferences, with
 * Host.waitFor and Host.settle pumping the main looper until the asynchronous work is done.
 */
package com.jalvalia.healthopen

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.view.accessibility.AccessibilityEvent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.background.systemjob.SystemJobService
import healthconnect.ShadowHealthConnectManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * Fetched on each access so that it returns the instance that Host.boot's startup provider
     * created for this test.
     */
    private val work get() = WorkManager.getInstance(Host.context)
    /**
     * Every notification posted so far, as recorded by Robolectric's shadow of the notification
     * manager.
     */
    private val notifications get() = shadowOf(Host.context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun boot() {
        Host.boot()
        ShadowHealthConnectManager.install()
        ShadowHealthConnectManager.grantStepRead(Host.context)
    }

    /**
     * All WorkInfo entries under one unique work name, cancelled and finished ones included; get
     * blocks until WorkManager answers.
     */
    private fun unique(name: String) = work.getWorkInfosForUniqueWork(name).get()

    /** The system starts the job of [info] through WorkManager's SystemJobService, as JobScheduler does when it is due. */
    private fun runAsSystemJob(info: WorkInfo) {
        // SystemJobService finds the work spec to run by these two extras, so they must carry the
        // id and generation of the current WorkInfo.
        val extras = PersistableBundle().apply {
            putString("EXTRA_WORK_SPEC_ID", info.id.toString())
            putInt("EXTRA_WORK_SPEC_GENERATION", info.generation)
        }
        val service = Robolectric.buildService(SystemJobService::class.java).create().get()
        service.onStartJob(JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null))
        // onStartJob returns before the worker is done, so the looper is pumped until the service
        // reports the job finished.
        Host.waitFor { shadowOf(service).isJobFinished }
    }

    @Test
    fun autoCheckSchedulesKeepsAndCancelsBothWorkers() {
        val activity = Host.launch()
        Host.press(activity, "自動チェックを開始する")
        val hourly = unique("step_check_periodic").single()
        assertEquals(TimeUnit.HOURS.toMillis(1), hourly.periodicityInfo!!.repeatIntervalMillis)
        val final = unique("healthopen_final_check").single()
        // The final check is one-time work due at the next local 23:00:00 and at most a day ahead;
        // at 23:30, for example, it is due at 23:00 the next day.
        val at = Calendar.getInstance().apply { timeInMillis = final.nextScheduleTimeMillis }
        assertEquals(listOf(23, 0, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)))
        assertTrue(at.timeInMillis - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1))

        // A second launch must keep the existing unique work rather than replace it, so both ids
        // stay the same.
        Host.launch()
        assertEquals(hourly.id, unique("step_check_periodic").single().id)
        assertEquals(final.id, unique("healthopen_final_check").single().id)

        Host.press(activity, "自動チェックを停止する")
        // WorkManager applies the cancellation on its own threads, hence the wait.
        Host.waitFor { (unique("step_check_periodic") + unique("healthopen_final_check")).all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun hourlyWorkerNotifiesAtThresholdOnlyWhenAutoCheckIsOn() {
        // With auto check off the periodic worker still runs but posts nothing.
        Host.walkToday(5_000)
        StepCheckWorker.enqueue(Host.context)
        val now = System.currentTimeMillis()
        // The next run moving more than 30 minutes ahead shows that the first run has finished and
        // been rescheduled an hour out.
        Host.waitFor { unique("step_check_periodic").single().nextScheduleTimeMillis > now + TimeUnit.MINUTES.toMillis(30) }
        assertTrue(notifications.isEmpty())
        StepCheckWorker.cancel(Host.context)

        // Turning auto check on from the screen enqueues the worker again, which now notifies at
        // 5,000 steps and stores today as the notified date.
        Host.press(Host.launch(), "自動チェックを開始する")
        Host.waitFor { notifications.isNotEmpty() }
        assertEquals(Prefs.todayString(), Host.prefs().getString("last_notified_date", null))
    }

    @Test
    fun workerCheckNotifiesOnceADayAndNotOnADayOpened() {
        Host.walkToday(5_000)
        // A recorded open for today wins over the notification check.
        Host.prefs().edit().putString("last_open_date", Prefs.todayString()).apply()
        assertEquals(StepChecker.Outcome.ALREADY_OPENED_TODAY, runBlocking { StepChecker.runWorker(Host.context) }.outcome)
        Host.prefs().edit().remove("last_open_date").apply()
        // The first run notifies and stores today; the second finds that date and skips, so
        // exactly one notification is posted.
        assertEquals(StepChecker.Outcome.NOTIFIED, runBlocking { StepChecker.runWorker(Host.context) }.outcome)
        assertEquals(StepChecker.Outcome.ALREADY_NOTIFIED_TODAY, runBlocking { StepChecker.runWorker(Host.context) }.outcome)
        assertEquals(1, notifications.size)
    }

    @Test
    fun finalWorkerChecksThenSchedulesNextAndStopsWhenOff() {
        Host.walkToday(5_000)
        Host.prefs().edit().putBoolean("watch_enabled", true).apply()
        // With watch_enabled set, the final run posts the threshold notification and enqueues the
        // next final check as new work with a different id.
        FinalCheckWorker.enqueueNext(Host.context)
        val first = unique("healthopen_final_check").single()
        runAsSystemJob(first)
        assertEquals(1, notifications.size)
        val next = unique("healthopen_final_check").single { it.state == WorkInfo.State.ENQUEUED }
        assertNotEquals(first.id, next.id)

        // With watch_enabled cleared, the run schedules nothing further.
        Host.prefs().edit().putBoolean("watch_enabled", false).apply()
        runAsSystemJob(next)
        assertTrue(unique("healthopen_final_check").none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun notificationShowsStepsAndOpensTargetOrApp() {
        // The text shows the count with a thousands separator, 5123 as 5,123.
        Notifier.postThresholdReached(Host.context, 5_123)
        val missing = notifications.single()
        assertTrue(missing.extras.getCharSequence("android.text").toString().contains("現在 5,123 歩"))
        // With no target app installed, tapping the notification opens this app's MainActivity.
        missing.contentIntent.send()
        assertEquals(MainActivity::class.java.name, Host.started().single().component?.className)

        // Once the target package has a launcher activity, the same tap starts that app instead.
        Host.installApp(StepChecker.TARGET_PACKAGE)
        Notifier.postThresholdReached(Host.context, 5_123)
        notifications.single().contentIntent.send()
        assertEquals(StepChecker.TARGET_PACKAGE, Host.started().single().component?.packageName)
    }

    @Test
    fun unlockServiceLaunchesTargetOncePerThreeMinutes() {
        val controller = Robolectric.buildService(HealthTriggerService::class.java).create()
        val service = controller.get()
        // onServiceConnected is protected, so it is called by reflection, as the system calls it
        // when the service is enabled; the main screen then reports the service as enabled.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        assertTrue(Host.screen(Host.launch()).any { it.contains("アクセシビリティ（解除の検知）: 有効") })
        Host.installApp(StepChecker.TARGET_PACKAGE)
        Host.walkToday(5_000)
        // An immediate launch needs no looper time to pass.
        Host.prefs().edit().putBoolean("timing_delay", false).apply()
        // Drains earlier starts so that the single() checks below see only new ones.
        Host.started()
        val keyguard = shadowOf(Host.context.getSystemService(KeyguardManager::class.java))
        shadowOf(Host.context.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        // One unlock: a window event while the keyguard is locked, another after it goes away,
        // then the service's coroutines are left to finish.
        fun unlock() {
            keyguard.setKeyguardLocked(true)
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
            keyguard.setKeyguardLocked(false)
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
            Host.settle(service)
        }

        // With auto check off an unlock does nothing and stores no unlock time.
        unlock()
        assertEquals(0L, Host.prefs().getLong("last_unlock_check_millis", 0L))
        Host.prefs().edit().putBoolean("watch_enabled", true).apply()
        // With it on, the window-event path opens the target app and records its route.
        unlock()
        assertEquals(StepChecker.TARGET_PACKAGE, Host.started().single().component?.packageName)
        assertTrue(Host.prefs().getString("last_launch_result", "")!!.endsWith("起動しました（経路: 画面イベント）"))

        // Clearing today's open makes a new launch possible, yet the USER_PRESENT broadcast is
        // ignored because the last unlock check was under three minutes ago.
        Host.prefs().edit().remove("last_open_date").apply()
        Host.context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        Host.settle(service)
        assertTrue(Host.started().isEmpty())
        // Backdating the last check by 181 seconds, just past three minutes (180,000 ms), lets the
        // broadcast path launch again.
        Host.prefs().edit().putLong("last_unlock_check_millis", System.currentTimeMillis() - 181_000).apply()
        Host.context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        Host.settle(service)
        assertEquals(StepChecker.TARGET_PACKAGE, Host.started().single().component?.packageName)
        assertTrue(Host.prefs().getString("last_launch_result", "")!!.endsWith("（経路: 解除ブロードキャスト）"))
        controller.destroy()
    }

    @Test
    fun launchRequestReachesReceiverAfterDelayOrFails() {
        // With the default one-second delay nothing happens until the looper advances a second.
        UnlockLaunchReceiver.requestLaunch(Host.context, "テスト")
        Host.idle()
        assertNull(Host.prefs().getString("last_launch_result", null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With no target installed the intent does not resolve and no open date is stored.
        assertTrue(Host.prefs().getString("last_launch_result", "")!!.endsWith("インテント解決失敗"))
        assertNull(Host.prefs().getString("last_open_date", null))

        Host.installApp(StepChecker.TARGET_PACKAGE)
        // With the target installed and no delay, idling alone is enough, and the route label
        // passed in appears in the result text.
        Host.prefs().edit().putBoolean("timing_delay", false).apply()
        UnlockLaunchReceiver.requestLaunch(Host.context, "テスト")
        Host.idle()
        assertEquals(StepChecker.TARGET_PACKAGE, Host.started().single().component?.packageName)
        assertTrue(Host.prefs().getString("last_launch_result", "")!!.endsWith("起動しました（経路: テスト）"))
        assertEquals(Prefs.todayString(), Host.prefs().getString("last_open_date", null))
    }
}
