/*
 * Connecting state that carries the receiver address; toString prints "Connecting <address>".
 */
package com.welvavex.unity.receiver.states.connection

class Connecting(address: String) : ReceiverConnectionState("Connecting", address)
