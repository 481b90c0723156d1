/*
 * Tests the main screen's Health Connect parts: asking for the step-read permission, showing
 * today's steps, the check-now button that opens the target app at 5,000 steps, and the error
 * detail kept by HcDiagnostics. Permission answers are delivered as the activity result of the
 * ACTION_REQUEST_PERMISSIONS intent the activity started. Step records and service failures come
 * from ShadowHealthConnectManager.
 */
package com.jalvalia.healthopen

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthPermissions
import healthconnect.ShadowHealthConnectManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    @Before
    fun boot() {
        Host.boot()
        ShadowHealthConnectManager.install()
    }

    /**
     * Answers the latest permission request as the system dialog would, returning the same names
     * each with one result, then waits for the activity's coroutines.
     */
    private fun answerPermissions(activity: Activity, grant: Boolean) {
        val ask = Host.started().last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        Host.settle(activity)
    }

    @Test
    fun permissionButtonAsksForStepsAndShowsTheAnswer() {
        val activity = Host.launch()
        answerPermissions(activity, grant = false) // the notification request of onCreate
        Host.press(activity, "Health Connect の許可を設定")
        // Only the Health Connect request is left, since answerPermissions already drained the
        // earlier starts.
        val ask = Host.started().single()
        assertEquals(listOf(HealthPermissions.READ_STEPS), ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // An empty result intent carries no grants, which the screen reports as refused.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent())
        Host.settle(activity)
        assertTrue(Host.screen(activity).contains("許可されませんでした。歩数の読み取りには許可が必要です"))

        Host.press(activity, "Health Connect の許可を設定")
        // The grant has to be in place before the answer arrives for the screen to show it as
        // granted.
        ShadowHealthConnectManager.grantStepRead(Host.context)
        answerPermissions(activity, grant = true)
        val screen = Host.screen(activity)
        assertTrue(screen.contains("Health Connect の許可が有効になりました"))
        assertTrue(screen.contains("歩数の許可: 許可済み"))
    }

    @Test
    fun screenCountsOnlyTodaysSteps() {
        ShadowHealthConnectManager.grantStepRead(Host.context)
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // This 10,000-step record ends a minute before midnight, so it is yesterday's and stays
        // out of the count; today's records add up to 3,000 + 456 = 3,456.
        ShadowHealthConnectManager.addSteps(midnight.minusSeconds(3600), midnight.minusSeconds(60), 10_000)
        Host.walkToday(3_000)
        Host.walkToday(456)
        assertTrue(Host.screen(Host.launch()).contains("本日の歩数: 3,456 歩（しきい値 5,000 歩）"))
    }

    @Test
    fun checkNowOpensTargetOnceAtThreshold() {
        val activity = Host.launch()
        fun check(): String {
            Host.press(activity, "今すぐ確認して開く")
            // The status message is the last plain text line, skipping empty lines and bracketed
            // buttons.
            return Host.screen(activity).last { it.isNotEmpty() && !it.startsWith("[") }
        }
        assertEquals("Health Connect の許可がありません", check())
        ShadowHealthConnectManager.grantStepRead(Host.context)
        Host.walkToday(4_999)
        // 4,999 is one short of the threshold; one more step reaches 5,000, but with no target
        // installed nothing opens and no open date is stored.
        assertEquals("まだ 4,999 歩です（しきい値 5,000 歩）", check())
        Host.walkToday(1)
        assertEquals("楽天ヘルスケアが見つかりませんでした", check())
        assertNull(Host.prefs().getString("last_open_date", null))

        Host.installApp(StepChecker.TARGET_PACKAGE)
        // Drains the starts made so far.
        Host.started()
        assertEquals("5,000 歩を確認し、楽天ヘルスケアを開きました", check())
        assertEquals(StepChecker.TARGET_PACKAGE, Host.started().single().component?.packageName)
        assertEquals(Prefs.todayString(), Host.prefs().getString("last_open_date", null))
        // A second check the same day only reports and starts nothing.
        assertEquals("本日はすでに開いています（5,000 歩）", check())
        assertTrue(Host.started().isEmpty())
    }

    @Test
    fun checkNowWithoutHealthConnect() {
        // Switches the service off after the install done in boot, so the app finds Health Connect
        // absent.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        val activity = Host.launch()
        Host.press(activity, "今すぐ確認して開く")
        assertTrue(Host.screen(activity).contains("Health Connect が利用できません"))
    }

    @Test
    fun failedReadIsShownUntilTheNextSuccessfulOne() {
        ShadowHealthConnectManager.grantStepRead(Host.context)
        // Every aggregate call now fails with ERROR_IO; the app shows the wrapped exception and
        // its cause, as the expected string spells out, and persists the same text.
        ShadowHealthConnectManager.outage = HealthConnectException.ERROR_IO
        val activity = Host.launch()
        val screen = Host.screen(activity)
        assertTrue(screen.contains("本日の歩数: 読み取りエラー"))
        assertEquals(
            "エラー詳細:\naggregate(steps): java.io.IOException: android.health.connect.HealthConnectException: " +
                "Health Connect service is not answering\n  caused by android.health.connect.HealthConnectException: " +
                "Health Connect service is not answering",
            screen.last(),
        )
        // The persisted text is the shown detail without its heading.
        assertEquals(screen.last().removePrefix("エラー詳細:\n"), HcDiagnostics.persisted(Host.context))

        ShadowHealthConnectManager.outage = null
        // Once the outage ends, the timing toggle, which refreshes the screen, clears both the
        // shown and the persisted detail.
        Host.press(activity, "起動タイミング")
        assertEquals("", Host.screen(activity).last())
        assertNull(HcDiagnostics.persisted(Host.context))
    }

    @Test
    fun diagnosticsKeepThreeCauses() {
        var e: Throwable = IOException("c4")
        // Builds the chain top, c1, c2, c3, c4; only three causes are kept, so c4 is dropped.
        for (m in listOf("c3", "c2", "c1")) e = IOException(m, e)
        HcDiagnostics.record(Host.context, "tag", IllegalStateException("top", e))
        assertEquals(
            "tag: java.lang.IllegalStateException: top\n  caused by java.io.IOException: c1" +
                "\n  caused by java.io.IOException: c2\n  caused by java.io.IOException: c3",
            HcDiagnostics.persisted(Host.context),
        )
    }
}
