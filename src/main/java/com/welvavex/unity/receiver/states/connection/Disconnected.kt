/*
 * Singleton disconnected state; unlike the connecting or connected states, it carries no address.
 */
package com.welvavex.unity.receiver.states.connection

object Disconnected : ReceiverConnectionState("Disconnected")
