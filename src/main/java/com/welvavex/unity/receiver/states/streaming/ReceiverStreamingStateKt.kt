/*
 * Translates the library StreamingState enum one-to-one into this package's singleton streaming
 * states, so repeated conversions return identical objects.
 */
package com.welvavex.unity.receiver.states.streaming

fun welvavex.jssi.interfaces.StreamingState.toPositionStreamingState(): ReceiverStreamingState {
    return when(this) {
        welvavex.jssi.interfaces.StreamingState.Starting -> Starting
        welvavex.jssi.interfaces.StreamingState.Streaming -> Streaming
        welvavex.jssi.interfaces.StreamingState.Stopping -> Stopping
        welvavex.jssi.interfaces.StreamingState.NotStreaming -> NotStreaming
    }
}
