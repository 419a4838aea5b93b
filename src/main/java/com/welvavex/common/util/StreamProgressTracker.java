package com.welvavex.common.util;

/**
 * Receives the progress of a stream copy: the bytes already there before it started, the bytes
 * expected in all, and the bytes copied so far.
 */
public abstract class StreamProgressTracker {

    public abstract void setStartBytes(long numberBytes);

    public abstract void setTotalBytes(long numberBytes);

    /**
     * @param byteCount the bytes copied so far by this copy
     */
    public abstract void postProgress(long byteCount);

    /**
     * Posts progress worked out by a copy running in a coroutine, as a percentage.
     */
    public abstract void postSuspendProgress(int percentProgress);
}
