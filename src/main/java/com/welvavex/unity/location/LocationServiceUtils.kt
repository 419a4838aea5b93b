/*
 * Reads the GPS tracking settings from global parameters and sends a location to the server.
 * Parameters are looked up per user through ConfigData, where -1 means no user. The enabled flag
 * and the interval decide whether BaseLocationTrackingService starts its timer and how often it
 * runs. updateLocationOverService builds the location task and calls runSynchronously on it from
 * the calling thread.
 */
package com.welvavex.unity.location

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.ws.TaskFactory
import com.welvavex.util.android.task.TaskCreateException
import java.util.Locale

object LocationServiceUtils {
    /**
     * Get a GlobalParameter value using the user ID or null if user ID is not required
     *
     * @param name GlobalParameter name to retrieve
     * @param userId User ID to request (-1 indicates optional)
     * @return GlobalParameter value
     */
    fun getGlobalParameter(name: String?, userId: Long): String? {
        val userIdToUse = if (userId == -1L) null else userId
        val gp = ConfigData.getGlobalParameter(userIdToUse, name)
        return gp?.`val`
    }

    fun isLocationTrackingEnabled(userId: Long): Boolean {
        val isEnabledVal = getGlobalParameter("GPS_EnableGPSTracking", userId)
        var isEnabled = false
        if (isEnabledVal != null) {
            // toBoolean is true only for "true" in any case; for example, "TRUE" enables tracking,
            // while "yes", "1" or a missing value do not.
            isEnabled = isEnabledVal.lowercase(Locale.getDefault()).toBoolean()
        }

        if (!isEnabled) {
            LogUtils.d("Location tracking service is disabled")
        }

        return isEnabled
    }

    fun getLocationTrackingIntervalInMillis(userId: Long): Long {
        val intervalInSecondsVal = getGlobalParameter("GPS_TrackingInterval", userId)

        if (intervalInSecondsVal != null && intervalInSecondsVal.isNotEmpty()) {
            try {
                // Only whole seconds parse: "45" gives 45000 ms, "10" gives 10000 ms, which is
                // then raised to 30000, and "1.5" throws and falls through to -1. Multiplying by
                // 1000L does the arithmetic in Long, so large values do not overflow Int.
                val intervalSeconds = intervalInSecondsVal.toInt()
                return checkAndUpdateMinInterval(intervalSeconds * 1000L)
            } catch (nfe: NumberFormatException) {
                LogUtils.e(
                    "Invalid int $intervalInSecondsVal for global parameter 'GPS_TrackingInterval'", nfe
                )
            }
        }

        // Because negative numbers are raised to the minimum, -1 comes only from a missing, empty
        // or unparsable value.
        return -1
    }

    private fun checkAndUpdateMinInterval(locationTrackingIntervalInMillis: Long): Long {
        var newInterval = locationTrackingIntervalInMillis
        // This sets a floor of 30000 ms: any lower value, including zero or a negative one, is
        // replaced, so the method never returns less than that.
        if (locationTrackingIntervalInMillis < 30000L) {
            LogUtils.w(
                "Location tracking interval ${locationTrackingIntervalInMillis} ms is shorter than GPS update frequency." +
                        " Setting to 30000 ms instead"
            )
            newInterval = 30000L
        }

        return newInterval
    }

    fun updateLocationOverService(mapPoint: MapGeometry) {
        try {
// Create and run the WS Task.
            TaskFactory.createLocationTrackingTask(
                "location tracking",
                State.getInstance().taskResultStore,
                mapPoint
            ).runSynchronously()
        } catch (e: TaskCreateException) {
            // Only a failure to create the task is caught; that update is dropped, and the timer's
            // next tick sends a fresh position.
            LogUtils.e("Unexpected TaskCreateException starting location tracking task", e)
        }
    }
}
