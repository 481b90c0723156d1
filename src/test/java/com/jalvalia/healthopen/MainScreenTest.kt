/*
 * Checks the main screen against saved preferences and its buttons: the open-today line, the
 * auto-check state, the launch timing toggle, the settings shortcuts, the manual open and the
 * battery exemption request. No test here installs Health Connect, so the screen always reports it
 * unavailable. Starts are drained with Host.started before a press, so single() sees only that
 * press's start.
 */
package com.jalvalia.healthopen

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun boot() = Host.boot()

    @Test
    fun screenShowsSavedState() {
        // Written before launch so the first screen shows them; watch_enabled together with
        // today's open gives auto check ON with today done.
        Host.prefs().edit().putString("last_open_date", Prefs.todayString()).putString("last_run_at", "10:00（手動）")
            .putBoolean("watch_enabled", true).putBoolean("timing_delay", false).apply()
        val screen = Host.screen(Host.launch())
        assertTrue(screen.contains("本日のオープン: 済み（10:00（手動））"))
        assertTrue(screen.any { it.startsWith("自動チェック: ON（本日分は完了）") })
        assertTrue(screen.contains("[自動チェックを停止する]"))
        assertTrue(screen.contains("[起動タイミング: 即時（押すと1秒遅延に切替）]"))
        assertTrue(screen.contains("Health Connect: 利用不可"))
    }

    @Test
    fun settingsButtonsStartTheirScreens() {
        val activity = Host.launch()
        // Drains the starts made during launch.
        Host.started()
        Host.press(activity, "Health Connect を開く")
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", Host.started().single().action)
        Host.press(activity, "アクセシビリティ設定を開く")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Host.started().single().action)
    }

    @Test
    fun timingButtonTogglesAndPersists() {
        val activity = Host.launch()
        // timing_delay defaults to true, so the first press stores false and shows immediate, and
        // the second goes back to the one-second delay.
        Host.press(activity, "起動タイミング")
        assertFalse(Host.prefs().getBoolean("timing_delay", true))
        assertTrue(Host.screen(activity).contains("[起動タイミング: 即時（押すと1秒遅延に切替）]"))
        Host.press(activity, "起動タイミング")
        assertTrue(Host.prefs().getBoolean("timing_delay", false))
        assertTrue(Host.screen(activity).contains("[起動タイミング: 1秒遅延（実績あり・押すと即時に切替）]"))
    }

    @Test
    fun manualOpenStartsTargetAndRecordsToday() {
        val activity = Host.launch()
        Host.press(activity, "楽天ヘルスケアを開く（手動）")
        // With no target installed nothing starts and no open date is stored.
        assertTrue(Host.screen(activity).contains("楽天ヘルスケアが見つかりませんでした"))
        assertEquals(null, Host.prefs().getString("last_open_date", null))

        Host.installApp(StepChecker.TARGET_PACKAGE)
        Host.started()
        Host.press(activity, "楽天ヘルスケアを開く（手動）")
        assertEquals(StepChecker.TARGET_PACKAGE, Host.started().single().component?.packageName)
        assertEquals(Prefs.todayString(), Host.prefs().getString("last_open_date", null))
        assertTrue(Host.screen(activity).any { it.startsWith("本日のオープン: 済み") })
    }

    @Test
    fun batteryExemptionAsksOnlyWhenNotExempt() {
        val activity = Host.launch()
        Host.started()
        Host.press(activity, "電池の最適化から除外する")
        val ask = Host.started().single()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        // The request names this app with a package: URI.
        assertEquals("package:com.jalvalia.healthopen", ask.dataString)

        val power = Host.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Once exempt, the button starts nothing and only says so.
        shadowOf(power).setIgnoringBatteryOptimizations(Host.context.packageName, true)
        Host.press(activity, "電池の最適化から除外する")
        assertTrue(Host.started().isEmpty())
        assertTrue(Host.screen(activity).contains("すでに電池の最適化から除外されています"))
    }
}
