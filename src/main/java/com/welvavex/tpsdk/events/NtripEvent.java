/*
 * Event carrying a start time in nanoseconds and a byte count. Both are final, set in the
 * constructor, exposed by getters and printed by toString.
 */
package com.welvavex.tpsdk.events;

import com.welvavex.util.AbstractEvent;

public class NtripEvent extends AbstractEvent {
    private final long startNanos;
    private final long bytes;

    public NtripEvent(long startNanos, long bytes) {
        this.startNanos = startNanos;
        this.bytes = bytes;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public long getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "NtripEvent{"
                + "startNanos=" + startNanos
                + ", bytes=" + bytes
                + '}';
    }
}
