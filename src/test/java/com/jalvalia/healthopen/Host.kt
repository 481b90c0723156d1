/*
 * Gives every test one way to start and observe the app. boot resets process-wide singletons and
 * reruns androidx.startup, launch and press drive activities, and settle and waitFor pump the main
 * looper until background coroutines or WorkManager threads are done. Activity starts are read by
 * draining Robolectric's queue, so each started call returns only the starts since the previous
 * one, and tests call it just to discard earlier starts. Step data and installed apps go into the
 * shadowed Health Connect service and Robolectric's package manager.
 */
package com.jalvalia.healthopen

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import healthconnect.ShadowHealthConnectManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Plays the Android host's part for tests and the start: what the system does before and around the app. */
object Host {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** A new process: no singletons left from an earlier run, then the manifest's startup provider. */
    fun boot() {
        // Clears the static singletons so that WorkManager and AppInitializer are built again for
        // this test's Application, not reused from an earlier test.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        HcDiagnostics.clear(context)
        ShadowHealthConnectManager.reset()
        // Runs the startup provider, which initialises WorkManager as at app start; it has to
        // follow the clearing above.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalvalia.healthopen.androidx-startup")
    }

    /** The launcher starts the activity that the manifest's launcher intent names. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The activity class comes from the launcher intent's component, so tests follow whatever
        // the manifest declares.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup moves the activity through create, start, resume and visible; settle then waits
        // for the coroutines these started.
        return Robolectric.buildActivity(type, intent).setup().get().also { settle(it) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until the coroutines of [owner]'s scope are done (Health Connect answers on another thread). */
    fun settle(owner: Any) {
        // Reads a field named scope by reflection, so owner must have one; the children of its Job
        // are the coroutines still running.
        val job = ReflectionHelpers.getField<CoroutineScope>(owner, "scope").coroutineContext[Job]!!
        // Idles first, since coroutines resumed on the main thread only finish when the looper
        // runs.
        waitFor { idle(); job.children.none() }
    }

    /** Runs the main thread until [done] holds (WorkManager works on its own threads). */
    fun waitFor(done: () -> Boolean) {
        // Gives up after ten seconds with an IllegalStateException, sleeping 10 ms between rounds
        // so other threads can progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** Every activity start asked of the system since the last call, oldest first. */
    fun started(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().reversed()

    /** Today's steps in the Health Connect stand-in, from local midnight on. */
    fun walkToday(count: Long) {
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // The record ends one minute after midnight, or now if earlier, so it lies inside a window
        // from midnight to now; at 00:00:30 it ends at 00:00:30.
        ShadowHealthConnectManager.addSteps(midnight, minOf(Instant.now(), midnight.plusSeconds(60)), count)
    }

    fun prefs() = Prefs.get(context)

    /** Installs another app with a launcher activity, as the target health app on a device. */
    fun installApp(packageName: String) {
        val pm = shadowOf(context.packageManager)
        // Adds the package, a launcher activity named after it and a MAIN/LAUNCHER filter, so that
        // a launch intent for the package resolves.
        pm.installPackage(PackageInfo().apply { this.packageName = packageName })
        val main = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Every text and button label on screen, top to bottom; buttons in brackets. */
    fun screen(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Button is tested before TextView because Button extends TextView; other leaf views
            // are skipped.
            when (v) {
                is Button -> out += "[${v.text}]"
                is TextView -> out += v.text.toString()
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(activity.findViewById<View>(android.R.id.content)!!)
        return out
    }

    /** Presses the button whose label starts with [label], then lets the main thread run. */
    fun press(activity: Activity, label: String) {
        fun find(v: View): Button? = when {
            // Matching by prefix lets labels that change with state be pressed by their fixed
            // start; the first match in depth-first order wins.
            v is Button && v.text.startsWith(label) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Throws when no button matches.
        find(activity.findViewById<View>(android.R.id.content)!!)!!.performClick()
        settle(activity)
    }
}
