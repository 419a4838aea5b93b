/*
 * Link-down state that carries the receiver address; toString prints "LinkDown <address>".
 */
package com.welvavex.unity.receiver.states.connection

class LinkDown(address: String) : ReceiverConnectionState("LinkDown", address)
