/*
 * Wraps one private SharedPreferences file and defines the key names other code reads and writes
 * in it. It also produces date strings in the device time zone. The keys carry no defaults, so
 * each caller chooses its own default when reading.
 */
package com.jalvalia.healthopen

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** アプリ共通の SharedPreferences ラッパ。 */
object Prefs {

    private const val FILE = "healthopen_prefs"

    // 監視
    const val KEY_WATCH_ENABLED = "watch_enabled"          // 監視を有効にするか（ON/OFF）
    const val KEY_WATCH_RUNNING = "watch_running"
    const val KEY_WATCH_RESTARTED = "watch_restarted"
    const val KEY_LAST_CHECK_AT = "last_check_at"          // 最終チェック日時
    const val KEY_LAST_ERROR = "last_error"                // 直近エラー
    const val KEY_LAST_RUN_AT = "last_run_at"
    const val KEY_LAST_LAUNCH_RESULT = "last_launch_result" // 直近ヘルスケア起動結果

    // 当日状態
    const val KEY_LAST_NOTIFIED_DATE = "last_notified_date" // 通知済みの「日」(yyyy-MM-dd)
    const val KEY_LAST_OPEN_DATE = "last_open_date"         // アプリ起動済みの「日」(yyyy-MM-dd)
    const val KEY_LAST_STEPS = "last_steps"                 // 直近の確認歩数

    const val KEY_TIMING_DELAY = "timing_delay"

    // ロック待機状態
    const val KEY_LAST_UNLOCK_CHECK_MILLIS = "last_unlock_check_millis"
    const val KEY_SAW_LOCK = "saw_lock"

    /**
     * Every caller gets the same file by name, so values written in one component are visible to
     * the others.
     */
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 今日の日付(yyyy-MM-dd)。端末TZに従う。 */
    fun todayString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(Date())

    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe. Locale.JAPAN
     * fixes digits and separators, not the time zone, and HH gives 24-hour time, e.g. 13:05:09.
     */
    fun nowString(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(Date())
}
