package com.welvavex.unity.receiver.states.connection

import welvavex.jssi.connection.ConnectionState

/**
 * Converts [ConnectionState] to [ReceiverConnectionState].
 *
 * @receiver the [ConnectionState] to convert.
 * @param address the applicable receiver's address.
 * @return the corresponding [ReceiverConnectionState].
 */
fun ConnectionState.toReceiverConnectionState(address: String): ReceiverConnectionState
{
    // Only Connecting, Connected and LinkDown keep the address. Any other ConnectionState value
    // maps to Unknown.
    return when (this) {
        ConnectionState.Connecting -> Connecting(address)
        ConnectionState.Connected -> Connected(address)
        ConnectionState.Disconnecting -> Disconnecting
        ConnectionState.Disconnected -> Disconnected
        ConnectionState.LinkDown -> LinkDown(address)
        else -> Unknown
    }
}
