// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): state of a data stream.
package welvavex.jssi.interfaces;

public enum StreamingState {
    Starting, Streaming, Stopping, NotStreaming
}
