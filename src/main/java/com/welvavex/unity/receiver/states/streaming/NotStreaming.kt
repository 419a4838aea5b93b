/*
 * Singleton ReceiverStreamingState built with the text NotStreaming and returned by
 * toPositionStreamingState.
 */
package com.welvavex.unity.receiver.states.streaming

object NotStreaming : ReceiverStreamingState("NotStreaming")
