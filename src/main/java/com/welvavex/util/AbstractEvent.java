/*
 * Base for events that record when they were created and carry two screen-state flags; the setters
 * return this so the flags can be chained when the event is posted.
 */
package com.welvavex.util;

public class AbstractEvent {
    private final long postedAtNanos = System.nanoTime();
    private boolean pushScreenState;
    private boolean popScreenState;

    protected AbstractEvent() {
    }

    public long getPostedAtNanos() {
        return postedAtNanos;
    }

    /**
     * The comparison is strict: an event posted at 500 is modified since 400 but not since 500.
     * The values are only comparable with other System.nanoTime readings.
     */
    public boolean isModifiedSince(long nanoTime) {
        return postedAtNanos > nanoTime;
    }

    public AbstractEvent setPushScreenState(boolean pushScreenState) {
        this.pushScreenState = pushScreenState;
        return this;
    }
    public boolean isPushScreenState() {
        return pushScreenState;
    }

    public boolean isPopScreenState() {
        return popScreenState;
    }

    public AbstractEvent setPopScreenState(boolean popScreenState) {
        this.popScreenState = popScreenState;
        return this;
    }
}
