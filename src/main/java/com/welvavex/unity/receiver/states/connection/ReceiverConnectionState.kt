package com.welvavex.unity.receiver.states.connection

/**
 * Represents an abstraction for a [ConnectionState] of a [Receiver]'s [IConnection].
 *
 * @property address the [Receiver]'s address.
 * @property name the [ConnectionState] name.
 */
sealed class ReceiverConnectionState(val name: String, val address: String = "") {
    /**
     * Name and address are joined by one space; an empty address leaves that space trailing.
     */
    override fun toString(): String = "$name $address"
}
