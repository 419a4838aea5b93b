/*
 * Singleton fallback, with no address, for connection states that match no other branch.
 */
package com.welvavex.unity.receiver.states.connection

object Unknown : ReceiverConnectionState("Unknown")
