/*
 * Wraps Health Connect reads for step data: SDK availability, whether the steps read permission is
 * granted, and today's step total. Each call records a failure in HcDiagnostics and returns null,
 * or STATUS_ERROR for the SDK status. A successful read clears the recorded error, so the stored
 * error reflects the latest Health Connect call. CancellationException is rethrown, so coroutine
 * cancellation still propagates.
 */
package com.jalvalia.healthopen

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException

object HealthSteps {
    val PERMISSIONS = setOf(HealthPermission.getReadPermission(StepsRecord::class))

    /**
     * Returned by sdkStatus when the status query itself throws. Callers comparing with
     * SDK_AVAILABLE treat it as unavailable.
     */
    const val STATUS_ERROR = -999

    /**
     * Tri-state result: false when the SDK is not available or errors, null when the
     * granted-permission query fails, otherwise whether every entry of PERMISSIONS is granted.
     */
    suspend fun hasPermission(context: Context): Boolean? {
        if (sdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) return false
        val granted = try {
            val client = HealthConnectClient.getOrCreate(context)
            client.permissionController.getGrantedPermissions()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            HcDiagnostics.record(context, "getGrantedPermissions", e)
            return null
        }
        return try {
            // Clearing only after the query succeeded means a stale error from an earlier failure
            // is removed by the first good call.
            HcDiagnostics.clear(context)
            granted.containsAll(PERMISSIONS)
        } catch (e: Exception) {
            HcDiagnostics.record(context, "getGrantedPermissions", e)
            null
        }
    }

    fun sdkStatus(context: Context): Int {
        return try {
            HealthConnectClient.getSdkStatus(context)
        } catch (e: Exception) {
            HcDiagnostics.record(context, "getSdkStatus", e)
            STATUS_ERROR
        }
    }

    /**
     * Sums steps from local midnight in the system zone up to now. At 09:15 it covers 00:00 to
     * 09:15. It returns null on failure and never a negative value from this code itself.
     */
    suspend fun todaySteps(context: Context): Long? {
        val total = try {
            val client = HealthConnectClient.getOrCreate(context)
            val zone = ZoneId.systemDefault()
            val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val end = Instant.now()
            val result = client.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            result[StepsRecord.COUNT_TOTAL]
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            HcDiagnostics.record(context, "aggregate(steps)", e)
            return null
        }
        return try {
            HcDiagnostics.clear(context)
            // When the aggregate has no value for the metric, for example with no step records
            // today, the result is 0 rather than null.
            total ?: 0L
        } catch (e: Exception) {
            HcDiagnostics.record(context, "aggregate(steps)", e)
            null
        }
    }
}
