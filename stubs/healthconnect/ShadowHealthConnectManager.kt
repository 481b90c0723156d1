// Stand-in for the device's Health Connect data service (part of Android, not of this app), for
// Robolectric. It registers the "healthconnect" system service so that the real connect-client
// library finds Health Connect available, keeps the step records and the step-read grant that a run
// gives it, and answers aggregate() by summing those records itself.
package healthconnect

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import java.time.Instant
import java.util.concurrent.Executor

@Implements(HealthConnectManager::class, isInAndroidSdk = false)
class ShadowHealthConnectManager {

    @Implementation
    protected fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        outage?.let { code ->
            executor.execute { callback.onError(HealthConnectException(code, "Health Connect service is not answering")) }
            return
        }
        // Only a TimeInstantRangeFilter is handled, so a request with a LocalTimeRangeFilter fails
        // on this cast, while the platform accepts both; the request's data-origin filters are
        // ignored, so every added record counts.
        val window = request.timeRangeFilter as TimeInstantRangeFilter
        val inside = steps.filter { it.start >= window.startTime && it.end <= window.endTime }
        val results = HashMap<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            // With no records the type is left out of the response, as the platform does.
            if (type == StepsRecord.STEPS_COUNT_TOTAL && inside.isNotEmpty()) {
                // Only the step total is answered, with empty data origins, unlike the platform,
                // which answers other aggregation types too and names the apps that wrote the
                // records.
                results[type.aggregationTypeIdentifier] = AggregateResult(inside.sumOf { it.count }).setDataOrigins(emptyList())
            }
        }
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    private class Steps(val start: Instant, val end: Instant, val count: Long)

    companion object {
        private val steps = mutableListOf<Steps>()

        /** While set, the service fails every call with this HealthConnectException error code, as when it is down. */
        @JvmStatic
        var outage: Int? = null

        /** Registers the service, as a device with Health Connect has it. */
        @JvmStatic
        fun install() {
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
            ShadowServiceManager.setServiceAvailability("healthconnect", true)
        }

        @JvmStatic
        fun addSteps(start: Instant, end: Instant, count: Long) {
            steps += Steps(start, end, count)
        }

        /** The user grants the step-read permission, as the system marks it in the app's package info. */
        @JvmStatic
        fun grantStepRead(context: Context) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            val names = info.requestedPermissions ?: emptyArray()
            val flags = info.requestedPermissionsFlags ?: IntArray(names.size)
            info.requestedPermissionsFlags = IntArray(names.size) { i ->
                if (names[i] == HealthPermissions.READ_STEPS) flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED else flags[i]
            }
            PackageManager.invalidatePackageInfoCache()
        }

        /** A new device: no Health Connect until [install], no records, no outage. */
        @JvmStatic
        fun reset() {
            ShadowServiceManager.setServiceAvailability("healthconnect", false)
            steps.clear()
            outage = null
        }
    }
}
