/*
 * Extends the SDK TCP communicator so that connection-state and message listeners live in this
 * class's own lists, fed by forwarders registered with the base class. The init block gives the
 * base one state forwarder, and later registrations only go into the local list. Each base state
 * event is then replayed to every listener in that list. Message listeners accumulate instead of
 * replacing each other, and each one receives every message through the delegating listener.
 */
package com.welvavex.unity.receiver

import com.welvavex.common.util.LogUtils
import welvavex.jssi.connection.ConnectionStateChangedEvent
import welvavex.jssi.connection.IConnectionStateChangedListener
import welvavex.jssi.connection.IMessageReceivedListener
import welvavex.jssi.drivercommon.connection.TCPCommunicator

class CustomTcpCommunicator : TCPCommunicator() {

    private val connectionStateChangedListener = ArrayList<IConnectionStateChangedListener>()

    init {
        super.addConnectionStateChangedListener(object : IConnectionStateChangedListener {
            override fun connectionStateChanged(event: ConnectionStateChangedEvent) {
                notifyConnectionStateChangedListeners(event)
            }
        })
    }

    /**
     * This does not call super. The base only holds the forwarder from init, so this list alone
     * decides who hears state changes.
     */
    override fun addConnectionStateChangedListener(listener: IConnectionStateChangedListener) {
        connectionStateChangedListener.add(listener)
    }

    fun removeConnectionStateChangedListener(listener: IConnectionStateChangedListener) {
        connectionStateChangedListener.remove(listener)
    }

    protected fun notifyConnectionStateChangedListeners(event: ConnectionStateChangedEvent) {
        // Iterates over a copy so that a listener may remove itself while being notified, as the
        // legacy factory's listener does on link down. Removing from the live ArrayList mid-loop
        // would throw ConcurrentModificationException.
        for (listener in ArrayList(connectionStateChangedListener)) {
            listener.connectionStateChanged(event)
        }
    }

    private val instanceMessageReceivedListeners = ArrayList<IMessageReceivedListener>()

    private val instanceDelegatingListener = object : IMessageReceivedListener {
        override fun onMessageReceived(bytes: ByteArray, count: Int) {
            for (listener in instanceMessageReceivedListeners) {
                listener.onMessageReceived(bytes, count)
            }
        }
    }

    override fun setMessageReceivedListener(listener: IMessageReceivedListener) {
        // Re-register this instance's delegating listener for each new message listener;
        // every added listener is notified through this instance's list.
        super.setMessageReceivedListener(instanceDelegatingListener)
        LogUtils.i("Adding messageReceivedListener: $listener count before: ${instanceMessageReceivedListeners.count()}")
        instanceMessageReceivedListeners.add(listener)
    }
}
