/*
 * Sealed base of the streaming states, whose toString prints the name each subclass passes.
 */
package com.welvavex.unity.receiver.states.streaming

sealed class ReceiverStreamingState(val name: String) {
    override fun toString(): String = name
}
