/*
 * Singleton disconnecting state; it carries no address, unlike the link-down state.
 */
package com.welvavex.unity.receiver.states.connection

object Disconnecting : ReceiverConnectionState("Disconnecting")
