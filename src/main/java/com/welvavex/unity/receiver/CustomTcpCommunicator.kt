package com.welvavex.unity.receiver

import com.welvavex.common.util.LogUtils
import welvavex.jssi.connection.ConnectionStateChangedEvent
import welvavex.jssi.connection.IConnectionStateChangedListener
import welvavex.jssi.connection.IMessageReceivedListener
import welvavex.jssi.drivercommon.connection.TCPCommunicator

class CustomTcpCommunicator : TCPCommunicator() {

    private val connectionStateChangedListener = ArrayList<IConnectionStateChangedListener>()

    override fun addConnectionStateChangedListener(listener: IConnectionStateChangedListener) {
        connectionStateChangedListener.add(listener)
    }

    fun removeConnectionStateChangedListener(listener: IConnectionStateChangedListener) {
        connectionStateChangedListener.remove(listener)
    }

    protected fun notifyConnectionStateChangedListeners(event: ConnectionStateChangedEvent) {
        // Iterates over a copy, so a listener may remove itself during notification, as the legacy
        // factory's listener does on link down.
        for (listener in ArrayList(connectionStateChangedListener)) {
            listener.connectionStateChanged(event)
        }
    }

    override fun setMessageReceivedListener(listener: IMessageReceivedListener) {
        // Re-register the shared delegating listener for each new message listener;
        // every added listener is notified through its common list.
        super.setMessageReceivedListener(DelegatingMessageReceivedListener)
        LogUtils.i("Adding messageReceivedListener: $listener count before: ${DelegatingMessageReceivedListener.messageReceivedListeners.count()}")
        DelegatingMessageReceivedListener.messageReceivedListeners.add(listener)
    }

    /**
     * One object shared by every communicator instance; its list is common, so a listener added
     * through any communicator receives bytes from all of them.
     */
    object DelegatingMessageReceivedListener : IMessageReceivedListener {
        val messageReceivedListeners = ArrayList<IMessageReceivedListener>()
        override fun onMessageReceived(bytes: ByteArray, count: Int) {
            for (listener in messageReceivedListeners) {
                listener.onMessageReceived(bytes, count)
            }
        }
    }
}
