/*
 * Singleton that tracks NTRIP correction traffic. It registers with one NTRIP settings object at a
 * time, records when the stream starts and sums received bytes, calling postUpdate after each data
 * event. The TCP communicator factories also write its counters directly.
 */
package com.welvavex.unity.receiver

import welvavex.jssi.interfaces.gnss.rtk.ConnectionStatusUpdate
import welvavex.jssi.interfaces.gnss.rtk.CorrectionDataReceivedEvent
import welvavex.jssi.interfaces.gnss.rtk.GPRSNTRIPStartStatus
import welvavex.jssi.interfaces.gnss.rtk.IConnectionStatusListener
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataReceivedListener
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSourceNTRIPSettings

object NTRIPListener : ICorrectionDataReceivedListener, IConnectionStatusListener {

    /**
     * The source currently being listened to, kept so that stopListening can unregister from it.
     */
    private var settings: ICorrectionDataSourceNTRIPSettings? = null
    var startNanos: Long = 0
    /**
     * Running total since the last reset. The legacy communicator sets it to -1 to flag that
     * correction configuration must be re-applied.
     */
    var receivedBytes: Long = 0

    fun startListening(correctionDataSourceNTRIPSettings: ICorrectionDataSourceNTRIPSettings) {
        // Unregisters from any previous source and zeroes the counters first. Switching sources
        // therefore never leaves two registrations or carries totals over.
        stopListening()
        correctionDataSourceNTRIPSettings.addConnectionsStatusListener(this)
        this.settings = correctionDataSourceNTRIPSettings
    }

    fun stopListening() {
        this.settings?.removeConnectionsStatusListener(this)
        this.settings = null
        startNanos = 0
        receivedBytes = 0
    }

    override fun onConnectionaStatusChange(connectionStatusUpdate: ConnectionStatusUpdate) {
        // Other statuses leave the start time untouched.
        if (connectionStatusUpdate.status == GPRSNTRIPStartStatus.StartNTRIP) {
            startNanos = System.nanoTime()
        }
    }

    override fun onDataReceived(event: CorrectionDataReceivedEvent) {
        receivedBytes += event.receivedBytes
        postUpdate()
    }

    fun postUpdate() {
    }

}
