package com.welvavex.util.android.task;

/**
 * An interface that can be invoked on task progress, the task result, or the task being cancelled.
 * 
 * @param <T> {@link TaskResult} type
 */
public interface TaskCallback<T extends TaskResult>
{
    /**
     * @param taskProgress The new progress
     */
    void onTaskProgress(Task.TaskProgress taskProgress);

    /**
     * @param taskResult The task result
     */
    void onTaskResult(T taskResult);

    /**
     * For on task cancel
     */
    void onTaskCancel();
}
