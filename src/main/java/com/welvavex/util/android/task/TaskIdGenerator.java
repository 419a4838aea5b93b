package com.welvavex.util.android.task;

/**
 * @see Task#id
 */
public interface TaskIdGenerator
{
    /**
     * @return A task ID, or -1 if none could be generated
     */
    long getNextId();
}
