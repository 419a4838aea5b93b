/*
 * Connected state that carries the receiver address; toString prints "Connected <address>".
 */
package com.welvavex.unity.receiver.states.connection

class Connected(address: String) : ReceiverConnectionState("Connected", address)
