/*
 * Periodically reports the user's latest position to a web service. triggerService reads the
 * tracking settings on the IO dispatcher and then starts a fixed-rate timer. On each tick the
 * timer reads the global location listener's latest position and, when the network is up, sends it
 * as a WGS84 point. cancel stops both the timer and the coroutine that set it up, and the two
 * fields hold the only references to them.
 */
package com.welvavex.unity.location

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.MapGeometry
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object BaseLocationTrackingService {
    private var timer: Timer? = null
    private var timerJob: Job? = null

    fun triggerService(userId: Long) {
        timerJob = CoroutineScope(Dispatchers.IO).launch {
            if (LocationServiceUtils.isLocationTrackingEnabled(userId)) {
                val locationTrackingIntervalInMillis =
                    LocationServiceUtils.getLocationTrackingIntervalInMillis(userId)
                // getLocationTrackingIntervalInMillis returns -1 when the parameter is missing or
                // not a whole number, so a value of zero or less means there is no usable
                // interval; fixedRateTimer would also reject such a period.
                if (locationTrackingIntervalInMillis <= 0) {
                    LogUtils.w("Aborting location tracking. Service is enabled, but interval = ${locationTrackingIntervalInMillis} ms")
                } else {
                    triggerTimerService(locationTrackingIntervalInMillis, userId)
                }
            }
        }
    }

    private fun triggerTimerService(locationTrackingIntervalInMillis: Long, userId: Long) {
        // initialDelay 0 sends the first update at once and then one every period, for example
        // every 30000 ms at the minimum interval. The non-daemon thread keeps the JVM alive while
        // the timer runs.
        timer = fixedRateTimer(
            name = "BaseLocationTrackingService",
            initialDelay = 0L,
            period = locationTrackingIntervalInMillis,
            daemon = false,
        ) {
            // Each tick checks the listener, the position and the network in that order and logs
            // which one was missing; a tick that finds one missing sends nothing and waits for the
            // next tick.
            val globalLocationListener = BaseGlobalLocationListener.getInstance(true)
            if (globalLocationListener != null) {
                val latestLocation = globalLocationListener.latestPositionMetaData
                if (latestLocation != null) {
                    if (BaseNetworkUtils.getInstance().isNetworkOk) {
                        // Build a WGS84 MapGeometry from the latest location of the global location listener
                        val mapPoint =
                            MapGeometry.create(
                                Point(latestLocation.x, latestLocation.y),
                                SpatialReference.create(4326)
                            )
                        LocationServiceUtils.updateLocationOverService(mapPoint)
                    } else {
                        LogUtils.d("Not sending location update, network down.")
                    }
                } else {
                    LogUtils.v("No location available for tracking service.")
                }
            } else {
                LogUtils.d("Location listener not running for tracking service.")
            }
        }
    }

    fun cancel() {
        LogUtils.i("Received request to cancel location tracking service")
        timer?.cancel()
        // purge drops cancelled tasks from the timer's queue; calling cancel on a finished timer
        // or job does nothing.
        timer?.purge()
        // This only stops a launch that is still reading settings; once created, the timer runs on
        // its own thread, which the job does not control.
        timerJob?.cancel()
    }
}
