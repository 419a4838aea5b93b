/*
 * Singleton ReceiverStreamingState built with the text Starting and returned by
 * toPositionStreamingState.
 */
package com.welvavex.unity.receiver.states.streaming

object Starting : ReceiverStreamingState("Starting")
