/*
 * Small helpers for receiver code. One tells whether a PositioningConfig uses an external
 * receiver, one turns a failing AsyncResult into a boolean, and one logs per-satellite data from a
 * sensor after registering a listener and starting streaming.
 */
package com.welvavex.unity.receiver

import com.welvavex.common.model.location.ConnectionType
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.util.LogUtils
import welvavex.jssi.interfaces.AsyncResult
import welvavex.jssi.interfaces.ISensor

/**
 * A null connection type counts as not external, and only the TPSDK_RSeries category counts as
 * external.
 */
fun PositioningConfig.isExternalReceiver(): Boolean = (this.connectionType != null) && (this.connectionType.category == ConnectionType.Category.TPSDK_RSeries)
fun PositioningConfig.isNotExternalReceiver(): Boolean {
    return !isExternalReceiver()
}

/**
 * Validity is tested by reading result. A RuntimeException from that read is printed and reported
 * as invalid, while other throwables still propagate to the caller.
 */
fun <T> AsyncResult<T>.isNotValid(): Boolean {
    try {
        @Suppress("UNUSED_EXPRESSION")
        result
    } catch (e: RuntimeException) {
        e.printStackTrace()
        return true
    }

    return false

}

private fun logSatelliteInfo(sensor: ISensor) {
    val satellites = sensor.withSatellitesInterface()
    // The listener is added before streaming starts, so updates from the start reach it. Null
    // entries in each update are skipped.
    satellites.addSatelliteUpdateListener {
        it.satelliteUpdateContainer.satellites
                .filterNotNull()
                .forEach { satellite ->
                    LogUtils.i("Satellite %7\$d %1\$s: %2\$f, %3\$f, %4\$f, %5\$f, %6\$b, %8\$b".format(satellite.satelliteType.name,
                                                                                                               satellite.snr1,
                                                                                                               satellite.snr2,
                                                                                                               satellite.snr2C,
                                                                                                               satellite.snr5,
                                                                                                               satellite.used,
                                                                                                               satellite.number,
                                                                                                               satellite.enabled))
                }
    }
    satellites.startSatelliteStreaming()
    // Reading it.result in the callback throws on failure, so the second message is logged only
    // when starting succeeded.
    satellites.beginStartSatelliteStreaming { LogUtils.i("Satellite Streaming Started"); it.result; LogUtils.i("Satellite Streaming Started Successfully") }
}
