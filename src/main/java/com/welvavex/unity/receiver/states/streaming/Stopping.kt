/*
 * Singleton ReceiverStreamingState built with the text Stopping and returned by
 * toPositionStreamingState.
 */
package com.welvavex.unity.receiver.states.streaming

object Stopping : ReceiverStreamingState("Stopping")
