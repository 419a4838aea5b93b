/*
 * Holds one result per task ID; Task clears it on start and writes it after runTask.
 */
package com.welvavex.util.android.task;

/**
 * @param <T> Task result type
 */
public interface TaskResultStore<T extends TaskResult>
{
    void storePersistentResult(long taskId, T result);

    T getPersistentResult(long taskId);

    void clearPersistentResult(long taskId);

    void clearAll();
}
