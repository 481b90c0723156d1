/*
 * Builds a one-screen status and control panel in code that links buttons to Health Connect
 * permission, worker scheduling and opening the target app. Shared preferences accessed through
 * Prefs hold the state: each action writes there and then calls refresh, which first redraws the
 * preference-based labels and then queries Health Connect on a main-thread coroutine. onCreate
 * must call buildUi before refresh, because refresh writes to the lateinit views that buildUi
 * assigns. All coroutines run in one scope, which onDestroy cancels.
 */
package com.jalvalia.healthopen

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Dispatchers.Main lets
     * the launched blocks write to views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * All of these are assigned only in buildUi. Reading one before setContentView(buildUi())
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var openStateText: TextView
    private lateinit var watchStatusText: TextView
    private lateinit var watchToggleButton: Button
    private lateinit var timingButton: Button
    private lateinit var stepsText: TextView
    private lateinit var hcStatusText: TextView
    private lateinit var permissionText: TextView
    private lateinit var messageText: TextView
    private lateinit var errorText: TextView

    // Health Connect の許可画面から戻ったときに結果を表示し、画面を更新する
    private val hcPermissionLauncher: ActivityResultLauncher<Set<String>> =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            messageText.text = if (granted.containsAll(HealthSteps.PERMISSIONS))
                "Health Connect の許可が有効になりました"
            else
                "許可されませんでした。歩数の読み取りには許可が必要です"
            // containsAll means a partial grant is reported as not granted. refresh then redraws
            // the permission and step labels to match the new grant.
            refresh()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())

        // 監視を有効にしている場合は、アプリを開くたびにワーカーを再登録しておく。
        if (Prefs.get(this).getBoolean(Prefs.KEY_WATCH_ENABLED, false)) {
            // A failed enqueue is recorded for showError instead of ending onCreate. The
            // final-check scheduling below runs either way.
            try {
                StepCheckWorker.enqueue(this)
            } catch (e: Exception) {
                HcDiagnostics.record(this, "StepCheckWorker.enqueue", e)
            }
            FinalCheckWorker.enqueueNext(this)
        }

        // 通知の権限を求める
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission is a runtime permission only from API 33, so older versions
            // skip the request. The request is made on every create, with REQ_NOTIFICATIONS as its
            // request code.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made outside this screen, such as enabling
        // the accessibility service in Settings.
        refresh()
    }

    override fun onDestroy() {
        // Cancelling stops any refresh or checkNow coroutine still running, so none writes to the
        // views of a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun buildUi(): ScrollView {
        // px converts dp to whole pixels by truncation; for example, at density 2.75, px(16) = 44.
        val dp = resources.displayMetrics.density
        fun px(v: Int) = (v * dp).toInt()

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(16), px(16), px(16))
        }

        // Each helper adds its view to col at once, so the order of the calls below is the order
        // on screen.
        fun text(size: Float = 16f, init: TextView.() -> Unit = {}): TextView =
            TextView(this).apply { textSize = size; init(); col.addView(this) }

        fun button(label: String, onClick: () -> Unit): Button =
            Button(this).apply {
                text = label
                setOnClickListener { onClick() }
                col.addView(this)
            }

        text(20f) { text = "Rヘルスオート（試作）" }

        hcStatusText = text { }
        permissionText = text { }

        button("Health Connect の許可を設定") { requestHealthPermission() }
        button("Health Connect を開く") { openHealthConnectSettings() }

        stepsText = text { }
        openStateText = text { }

        watchStatusText = text { }
        // Both buttons start with empty labels; refresh supplies the text, which depends on the
        // stored preferences.
        watchToggleButton = button("") { toggleWatch() }
        button("アクセシビリティ設定を開く") { openAccessibilitySettings() }
        timingButton = button("") { toggleTiming() }

        button("今すぐ確認して開く") { checkNow() }
        button("楽天ヘルスケアを開く（手動）") { openTargetManually() }
        button("電池の最適化から除外する") { requestBatteryExemption() }

        messageText = text { }
        // The error line is smaller and dark red; showError fills it and refresh clears it when no
        // error is stored.
        errorText = text(13f) { setTextColor(Color.rgb(0xC0, 0x00, 0x00)) }

        return ScrollView(this).apply { addView(col) }
    }

    private fun requestHealthPermission() {
        // Only SDK_AVAILABLE opens the permission screen; any other status code is shown as a
        // number in the message.
        when (val status = HealthSteps.sdkStatus(this)) {
            HealthConnectClient.SDK_AVAILABLE -> {
                try {
                    hcPermissionLauncher.launch(HealthSteps.PERMISSIONS)
                } catch (e: Exception) {
                    HcDiagnostics.record(this, "permissionLauncher.launch", e)
                    messageText.text = "許可画面を開けませんでした。下のエラー表示を教えてください"
                    showError()
                }
            }
            else -> {
                messageText.text = "Health Connect が利用できません（状態コード: $status）"
                showError()
            }
        }
    }

    private fun openHealthConnectSettings() {
        try {
            // The custom action string may have no handler, so a failed start is caught and its
            // message is shown.
            startActivity(Intent(HEALTH_CONNECT_SETTINGS_ACTION))
        } catch (e: Exception) {
            messageText.text = "Health Connect を開けませんでした: ${e.message}"
        }
    }

    private fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: Exception) {
            messageText.text = "設定画面を開けませんでした: ${e.message}"
        }
    }

    private fun toggleTiming() {
        val prefs = Prefs.get(this)
        // The default of true must match the default read in refresh, or the button text would
        // disagree with the stored value when the key is absent.
        val current = prefs.getBoolean(Prefs.KEY_TIMING_DELAY, true)
        prefs.edit().putBoolean(Prefs.KEY_TIMING_DELAY, !current).apply()
        refresh()
    }

    private fun toggleWatch() {
        val prefs = Prefs.get(this)
        val enabled = prefs.getBoolean(Prefs.KEY_WATCH_ENABLED, false)
        // Disabling cancels both workers. Enabling schedules them the same way onCreate does.
        if (enabled) {
            prefs.edit().putBoolean(Prefs.KEY_WATCH_ENABLED, false).apply()
            StepCheckWorker.cancel(this)
            FinalCheckWorker.cancel(this)
            messageText.text = "自動チェックを停止しました（解除時・定期・23時の最終チェック、すべて止まります）"
        } else {
            prefs.edit().putBoolean(Prefs.KEY_WATCH_ENABLED, true).apply()
            try {
                StepCheckWorker.enqueue(this)
            } catch (e: Exception) {
                HcDiagnostics.record(this, "StepCheckWorker.enqueue", e)
            }
            FinalCheckWorker.enqueueNext(this)
            messageText.text = "自動チェックを開始しました（解除時＋定期＋23時の最終チェック）"
        }
        refresh()
    }

    private fun checkNow() {
        scope.launch {
            // The check runs on the main scope, and its result picks the message. %,d groups
            // digits, so 12345 is shown as 12,345.
            val r = StepChecker.runInteractive(this@MainActivity, "手動")
            messageText.text = when (r.outcome) {
                StepChecker.Outcome.OPENED ->
                    "%,d 歩を確認し、楽天ヘルスケアを開きました".format(r.steps)
                StepChecker.Outcome.ALREADY_OPENED_TODAY ->
                    "本日はすでに開いています（%,d 歩）".format(r.steps)
                StepChecker.Outcome.BELOW_THRESHOLD ->
                    "まだ %,d 歩です（しきい値 5,000 歩）".format(r.steps)
                StepChecker.Outcome.NO_PERMISSION ->
                    "Health Connect の許可がありません"
                StepChecker.Outcome.SDK_UNAVAILABLE ->
                    "Health Connect が利用できません"
                StepChecker.Outcome.TARGET_NOT_FOUND ->
                    "楽天ヘルスケアが見つかりませんでした"
                StepChecker.Outcome.ERROR ->
                    "Health Connect の読み取りでエラーが出ました。下のエラー表示を教えてください"
                StepChecker.Outcome.LAUNCH_FAILED ->
                    "%,d 歩ですが、楽天ヘルスケアを開けませんでした".format(r.steps)
                else ->
                    "結果: ${r.outcome.name}"
            }
            refresh()
        }
    }

    private fun showError() {
        // The in-memory error is preferred, with the persisted copy as a fallback. A null or blank
        // value clears the error line.
        val err = HcDiagnostics.lastError ?: HcDiagnostics.persisted(this)
        errorText.text = if (err.isNullOrBlank()) "" else "エラー詳細:\n$err"
    }

    @Suppress("DEPRECATION")
    private fun openTargetManually() {
        val intent = packageManager.getLaunchIntentForPackage(StepChecker.TARGET_PACKAGE)
        // getLaunchIntentForPackage returns null when the package has no launchable activity that
        // this app can see.
        if (intent == null) {
            messageText.text = "楽天ヘルスケアが見つかりませんでした"
            return
        }
        // NEW_TASK starts the target in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // 手動で開いた場合も、本日開いた扱いにする
        Prefs.get(this).edit()
            .putString(Prefs.KEY_LAST_OPEN_DATE, Prefs.todayString())
            .putString(Prefs.KEY_LAST_RUN_AT, "${Prefs.nowString()}（手動ボタン）")
            .apply()
        refresh()
    }

    @Suppress("DEPRECATION")
    private fun requestBatteryExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the app is already exempt, only a message is shown. Otherwise, the system dialog for
        // this package is opened.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            messageText.text = "すでに電池の最適化から除外されています"
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    private fun refresh() {
        val prefs = Prefs.get(this)
        val today = Prefs.todayString()

        // 今日の状態
        val opened = prefs.getString(Prefs.KEY_LAST_OPEN_DATE, null) == today
        val openedText = if (opened)
            "済み（${prefs.getString(Prefs.KEY_LAST_RUN_AT, "") ?: ""}）"
        else
            "未実施"
        openStateText.text = "本日のオープン: $openedText"

        // 監視の状態
        val watchEnabled = prefs.getBoolean(Prefs.KEY_WATCH_ENABLED, false)
        // The accessibility service counts as connected only while its static instance is
        // non-null.
        val accConnected = HealthTriggerService.instance != null
        val lastLaunch = prefs.getString(Prefs.KEY_LAST_LAUNCH_RESULT, null)
        // The branches are checked in order, so a disabled watch reports OFF even if today's open
        // is already done.
        val watchStatus = when {
            !watchEnabled -> "OFF（すべて停止中）"
            opened -> "ON（本日分は完了）"
            else -> "ON（解除時＋定期＋23時最終）"
        }
        val accStatus = if (accConnected) "有効" else "無効（設定で有効にしてください）"
        watchStatusText.text = "自動チェック: $watchStatus\n" +
            "アクセシビリティ（解除の検知）: $accStatus" +
            (if (!lastLaunch.isNullOrBlank()) "\n最終の解除起動: $lastLaunch" else "")
        watchToggleButton.text = if (watchEnabled) "自動チェックを停止する" else "自動チェックを開始する"

        val timingDelay = prefs.getBoolean(Prefs.KEY_TIMING_DELAY, true)
        timingButton.text = "起動タイミング: " + if (timingDelay)
            "1秒遅延（実績あり・押すと即時に切替）"
        else "即時（押すと1秒遅延に切替）"

        scope.launch {
            try {
                // The SDK status is checked first. When it is unavailable, the permission and
                // steps queries are skipped, and the early return calls showError itself.
                val status = HealthSteps.sdkStatus(this@MainActivity)
                hcStatusText.text = "Health Connect: " + when (status) {
                    HealthConnectClient.SDK_AVAILABLE -> "利用可能"
                    HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "提供元の更新が必要"
                    HealthConnectClient.SDK_UNAVAILABLE -> "利用不可"
                    else -> "不明（$status）"
                }
                if (status != HealthConnectClient.SDK_AVAILABLE) {
                    permissionText.text = "歩数の許可: 確認できません"
                    stepsText.text = "本日の歩数: 確認できません"
                    showError()
                    return@launch
                }

                // hasPermission has three results: true, false, or null for a read error. Steps
                // are read only when it is true.
                val granted = HealthSteps.hasPermission(this@MainActivity)
                when {
                    granted == null -> {
                        permissionText.text = "歩数の許可: 読み取りエラー"
                        stepsText.text = "本日の歩数: 読み取りエラー"
                    }
                    !granted -> {
                        permissionText.text = "歩数の許可: 未許可"
                        stepsText.text = "本日の歩数: 許可後に表示されます"
                    }
                    else -> {
                        permissionText.text = "歩数の許可: 許可済み"
                        val steps = HealthSteps.todaySteps(this@MainActivity)
                        stepsText.text = if (steps != null)
                            "本日の歩数: %,d 歩（しきい値 5,000 歩）".format(steps)
                        else
                            "本日の歩数: 読み取りエラー"
                    }
                }
            } catch (e: Exception) {
                // A failure is recorded but not rethrown; the showError call below then shows it.
                // A cancelled refresh (the screen was destroyed) is no failure and ends here.
                if (e is CancellationException) throw e
                // The exception is recorded and not rethrown, so the showError call below displays
                // it.
                HcDiagnostics.record(this@MainActivity, "refresh", e)
            }
            // This runs after both success and a caught failure, so any earlier recorded error
            // stays on screen.
            showError()
        }
    }

    companion object {
        /**
         * The intent action that openHealthConnectSettings uses to open the Health Connect home
         * screen.
         */
        private const val HEALTH_CONNECT_SETTINGS_ACTION = "android.health.connect.action.HEALTH_HOME_SETTINGS"
        private const val REQ_NOTIFICATIONS = 1002
    }
}
