package com.welvavex.unity.ws;

import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;

/**
 * This interface is used to pass a factory for creating a specific {@link Task}
 * object around the app.
 *
 * @param <T> The type of {@link Task} that the factory is for.
 */
public interface ISharedTaskFactory<T extends Task> {

    /**
     * Creates a new task of the implemented {@code <T>} type.
     *
     * @param taskName the initial name for the task
     * @param taskIdGenerator the generator for assigning IDs to the task
     * @param taskResultStore the store which is required to store the results once they are complete
     * @param configTaskId id of a config task on which this task is dependent, 0 if not.
     * @return new task of the {@link Task} type stored within the factory.
     */
    public T createTask(String taskName, TaskIdGenerator taskIdGenerator,
                        TaskResultStore<SimpleTaskResult> taskResultStore,
                        long configTaskId);
}
