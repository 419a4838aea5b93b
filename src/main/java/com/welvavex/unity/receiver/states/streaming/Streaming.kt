/*
 * Singleton ReceiverStreamingState built with the text Streaming and returned by
 * toPositionStreamingState.
 */
package com.welvavex.unity.receiver.states.streaming

object Streaming : ReceiverStreamingState("Streaming")
