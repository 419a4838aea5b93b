/*
 * Builds TCP communicators for a correction-data stream that feed NTRIPListener's byte counter.
 * makeTcpCommunicator returns an anonymous subclass that logs state changes and adds each
 * non-empty message's byte count. makeTcpCommunicatorLegacy uses CustomTcpCommunicator so that a
 * state listener can detach itself. That listener resets the counters on connect. On link down it
 * marks that correction configuration must be re-applied and then stops listening.
 */
@file:JvmName("CustomTcpCommunicatorKt")

package com.welvavex.unity.receiver

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.receiver.states.connection.Connected
import com.welvavex.unity.receiver.states.connection.LinkDown
import com.welvavex.unity.receiver.states.connection.toReceiverConnectionState
import welvavex.jssi.connection.IConnectionStateChangedListener
import welvavex.jssi.drivercommon.connection.TCPCommunicator

fun makeTcpCommunicator(): TCPCommunicator {

    return object : TCPCommunicator() {

        init {
            addConnectionStateChangedListener { println("TCPCommunicator >> ${it.connectionState.name}") }
            setMessageReceivedListener { bytes, count ->
                println("setMessageReceivedListener >> $count")
                if (count > 0) {
                    NTRIPListener.receivedBytes += count
                    NTRIPListener.postUpdate()
                }
            }
        }
    }
}

fun makeTcpCommunicatorLegacy(): TCPCommunicator {
    val communicator = CustomTcpCommunicator()
    // Declared as a var first so the lambda below can refer to itself. The capture reads the
    // variable when an event fires, and by then it holds the real listener.
    var listener: IConnectionStateChangedListener = IConnectionStateChangedListener { }
    listener = IConnectionStateChangedListener() {
        val state = it.connectionState.toReceiverConnectionState("address")
        if (state is Connected) {
            NTRIPListener.startNanos = System.nanoTime()
            NTRIPListener.receivedBytes = 0
            NTRIPListener.postUpdate()
        } else if (state is LinkDown) {
            LogUtils.i("TCP connection to correction source down, setting flag to re-apply correction configuration.")
            NTRIPListener.startNanos = 0
            NTRIPListener.receivedBytes = -1 // Use this to indicate correction configuration is required when connection is made.
            NTRIPListener.postUpdate()
            communicator.removeConnectionStateChangedListener(listener)
        }
    }

    communicator.addConnectionStateChangedListener(listener)
    // Counts of zero or less are skipped, so only real data raises the total and posts an update.
    // For example, messages of 120 and 80 bytes after connect leave receivedBytes at 200.
    communicator.setMessageReceivedListener { bytes, count ->
        if (count > 0) {
            NTRIPListener.receivedBytes += count
            NTRIPListener.postUpdate()
        }
    }

    return communicator
}
