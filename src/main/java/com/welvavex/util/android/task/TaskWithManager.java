/*
 * A Task bound to a BaseTaskManager. The constructor draws its ID from State's generator, gives it
 * a fresh SimpleTaskResultStore, and pushes the initial message, cancelability and determinacy
 * into the manager. startTask hands the task to the manager to run, and subclasses receive their
 * outcome in onTaskResult.
 */
package com.welvavex.util.android.task;

import com.welvavex.unity.State;

/**
 * This {@link com.welvavex.util.android.task.Task} manages its own {@link BaseTaskManager}.
 *
 */
public abstract class TaskWithManager<T extends TaskResult> extends Task<T>
{
    private final BaseTaskManager<T> taskManager;

    TaskWithManager(final BaseTaskManager<T> taskManager, final String taskName, final int initialMessage,
            final boolean cancellable, boolean determinate)
    {
        super(taskName, State.getInstance().getTaskIdGenerator(), new SimpleTaskResultStore<T>());
        this.taskManager = taskManager;
        taskManager.setInitialMessage(initialMessage);
        taskManager.setCancelable(cancellable);
        taskManager.setDeterminate(determinate);
    }

    public void startTask() {
        taskManager.startNewTask(this);
    }

    protected abstract void onTaskResult(T taskResult);
}
