package com.welvavex.common.util;

/**
 * Lets long work, such as copying a stream, ask whether it should stop.
 */
public interface TaskCanceller {
    boolean isCancelled();
}
