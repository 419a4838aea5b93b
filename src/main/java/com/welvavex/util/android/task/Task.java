/*
 * Runs subclass work in runTask either on a worker thread through AsyncUtils or inline through
 * runSynchronously, using the same onPreExecute, doInBackground and onPostExecute steps in both
 * cases. onPreExecute clears any stored result for the task's ID, and doInBackground writes the
 * new result to the TaskResultStore before onPostExecute hands it to the callback. The static
 * LIVE_TASKS map is shared by every instance: a task is added when it starts and removed when it
 * finishes or is cancelled, which lets the static getLiveTask and cancel find it by ID. Progress
 * flows through onProgressUpdate to EventBus, when enabled, and to the callback.
 */
package com.welvavex.util.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.welvavex.common.BaseContext;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.TaskCanceller;
import com.welvavex.util.android.AsyncUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * This is an {@link AsyncTask} which can also be executed synchronously (i.e. on the calling thread).<br>
 * <br>
 * Note that this is an AsyncTask which can be cancelled. Thus, {@link #runTask()} should return as soon as
 * possible on {@link AsyncTask#cancel(boolean)}.<br>
 * <br>
 * Progress events are published with EventBus.
 * 
 * @param <T> {@link TaskResult} for this task
 */
public abstract class Task<T extends TaskResult>
        extends AsyncTask<Void, Task.TaskProgress, T>
        implements TaskCanceller
{
    /**
     * Mutable progress snapshot in which a null field means "not supplied". Every shorter
     * constructor chains down to the four-argument one, so isCancelHidden always starts false.
     */
    public static class TaskProgress
    {
        public String            message;
        public String            messageWithProgress;
        public Integer           progress;
        public Integer           max;
        public Task              task;
        /**
         * Only changed through setCancelHidden and left out of toString.
         */
        private boolean          isCancelHidden;

        /**
         * For example, TaskProgress(5) gives message null, messageWithProgress null, progress 5
         * and max null.
         */
        public TaskProgress(Integer progress) {
            this(null, progress);
        }

        public TaskProgress(String message, Integer progress) {
            this(message, null, progress);
        }

        public TaskProgress(String message, String messageWithProgress, Integer progress) {
            this(message, messageWithProgress, progress, null);
        }

        public TaskProgress(String message, String messageWithProgress, Integer progress, Integer max) {
            this.message = message;
            this.messageWithProgress = messageWithProgress;
            this.progress = progress;
            this.max = max;
            this.isCancelHidden = false;
        }

        /**
         * Returns this so that onProgressUpdate can attach the source task and post it in one
         * expression.
         */
        public TaskProgress setTask(final Task task) {
            this.task = task;
            return this;
        }

        public Task getTask() {
            return this.task;
        }

        public boolean isCancelHidden() {
            return isCancelHidden;
        }

        public void setCancelHidden(boolean cancelHidden) {
            isCancelHidden = cancelHidden;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("TaskProgress{");
            sb.append("message='").append(message).append('\'');
            sb.append(", messageWithProgress='").append(messageWithProgress).append('\'');
            sb.append(", progress=").append(progress);
            sb.append(", max=").append(max);
            sb.append(", task=").append(task);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Map whose entries are cleared when {@link #onPostExecute(TaskResult)} is called.<br>
     * Key: Task ID<br>
     * Value: {@link Task} with that ID
     */
    protected static final Map<Long, Task> LIVE_TASKS = new HashMap<>();

    public static final long PROGRESS_BYTE_INCREMENT = 1000000; // 1 MB

    protected final BaseContext         baseContext;
    /**
     * Fixed at construction from the ID generator; the constructor rejects -1.
     */
    public final long                   id;
    protected String                    taskName;
    protected final TaskResultStore<T>  taskResultStore;
    /**
     * Nulled after a result or a cancellation, so a finished task keeps no reference to its
     * caller.
     */
    private TaskCallback<T>             callback;
    /**
     * Defaults to false. Subclasses can override isPublishProgressEvents and ignore this flag.
     */
    private boolean                     publishProgressEvents;

    /**
     * Returns this so the flag can be chained before the task is started.
     */
    public Task<T> setPublishProgressEvents(boolean publishProgressEvents) {
        this.publishProgressEvents = publishProgressEvents;
        return this;
    }

    protected int                       logLevel                = Log.INFO;

    public int getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * The most recent result
     */
    private T                           result;

    /**
     * Set only in onPreExecute, to the initial message, and reset by startNewTask;
     * onProgressUpdate never updates it, so getProgress shows the starting state.
     */
    private TaskProgress                progress;

    /**
     * taskName and the store are assigned before the ID check, but a -1 ID throws
     * TaskCreateException, so no instance is returned.
     */
    public Task(final String taskName, TaskIdGenerator taskIdGenerator, TaskResultStore<T> taskResultStore)
            throws TaskCreateException
    {
        this.taskName = taskName;
        this.taskResultStore = taskResultStore;
        baseContext = Platform.getInstance().getBaseContext();
        id = taskIdGenerator.getNextId();
        if (id == -1L) {
            throw new TaskCreateException("Could not generate a task ID");
        }
    }

    /**
     * Runs on the caller's thread when invoked through runSynchronously. It posts the task itself
     * so that subscribers can read getProgress, registers the task so cancel can find it, and
     * clears any stale stored result under this ID.
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (isPublishProgressEvents()) {
            progress = new TaskProgress(getInitialMessage(), null, null, null);
            if (isSticky()) {
                EventBus.getDefault().postSticky(this);
            }
            else {
                EventBus.getDefault().post(this);
            }
        }
        if (LogUtils.isLoggable(Log.VERBOSE)) {
            LogUtils.v("Starting " + taskName + " task " + id
                    + (callback == null ? "" : " for live activity") + "...");
        }
        LIVE_TASKS.put(id, this);
        taskResultStore.clearPersistentResult(id);
    }

    /**
     * The result is persisted here, on the worker thread, so it stays available by ID even when no
     * callback is attached.
     */
    @Override
    protected T doInBackground(final Void... params)
    {
        final T result = runTask();
        taskResultStore.storePersistentResult(id, result);
        return result;
    }

    /**
     * Does not use AsyncTask.publishProgress; it hands onProgressUpdate to Platform.foreground, so
     * the same path also serves runSynchronously. Subclasses may override it.
     */
    protected void _publishProgress(TaskProgress taskProgress) {
        Platform.getInstance().foreground(() -> onProgressUpdate(taskProgress));
    }

    /**
     * Records the result for getResult and reposts the task so subscribers see it finished. It
     * then notifies the callback and only afterwards clears the callback and deregisters the task.
     */
    @Override
    protected void onPostExecute(final T result)
    {
        super.onPostExecute(result);
        this.result = result;
        if (isPublishProgressEvents()) {
            if (isSticky()) {
                EventBus.getDefault().postSticky(this);
            }
            else {
                EventBus.getDefault().post(this);
            }
        }
        if (callback != null) {
            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Callback from " + taskName + " task " + id + " updating live activity");
            }
            callback.onTaskResult(result);
        }
        callback = null;
        LIVE_TASKS.remove(id);
    }

    /**
     * Also called directly by the static cancel. No result is delivered; the task only drops its
     * callback and its registry entry.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        LogUtils.w("  ..." + taskName + " task " + id + " was CANCELLED");
        callback = null;
        LIVE_TASKS.remove(id);
    }

    /**
     * This will be run on UI thread
     */
    @Override
    protected void onProgressUpdate(TaskProgress... values)
    {
        super.onProgressUpdate(values);
        if (isPublishProgressEvents()) {
            EventBus.getDefault().post(values[0].setTask(this));
        }
        if (callback != null) {
            callback.onTaskProgress(values[0]);
        }
    }

    /**
     * Run this {@link Task} asynchronously.
     * 
     * @param activityCallback The callback which will be invoked
     * @return The ID for this task
     */
    public long startNewTask(final TaskCallback<T> activityCallback)
    {
        callback = activityCallback;
        result = null;
        progress = null;
        AsyncUtils.executeAsyncTask(this);
        return id;
    }

    /**
     * Sets {@link #callback} and logs info
     * 
     * @param callback Value to set
     */
    public void setCallback(final TaskCallback<T> callback)
    {
        if (this.callback != null) {
            if (callback == null) {
                if (LogUtils.isLoggable(Log.VERBOSE)) {
                    LogUtils.v("Wiping callback for task " + id);
                }
            }
            else {
                LogUtils.w("Replacing previous callback for task " + id);
            }
        }
        this.callback = callback;
    }

    /**
     * Returns null for an ID that was never registered or has already finished or been cancelled.
     */
    public static Task getLiveTask(final long taskId)
    {
        return LIVE_TASKS.get(taskId);
    }

    /**
     * Registers a task without starting it; an existing entry with the same ID is replaced.
     */
    public static void addToLiveTask(final Task task)
    {
        LogUtils.i("Adding task to LIVE_TASK Id -" + task.id);
        LIVE_TASKS.put(task.id, task);
    }

    public static void removeTask(final long taskId)
    {
        LogUtils.i("Removing task from LIVE_TASK, Id -" + taskId);
        LIVE_TASKS.remove(taskId);
    }

    /**
     * Returns false for a negative ID or one that is not registered. Otherwise it returns whatever
     * AsyncTask.cancel returned, but cleanup and the cancel notification happen either way.
     */
    public static boolean cancel(final long taskId)
    {
        if (taskId < 0) {
            LogUtils.e("Ignoring request to cancel invalid task ID");
            return false;
        }
        final Task task = getLiveTask(taskId);
        boolean result;
        if (task != null) {
            // Read before task.onCancelled() runs, because that call nulls the callback and
            // onTaskCancel could no longer be reached.
            final TaskCallback callback = task.callback;

            // Cancel the task
            result = task.cancel(true);

            // Make sure onCancelled runs
            task.onCancelled();

            // If we failed to cancel the task...
            if (!result) {
                LogUtils.e("Unable to cancel " + task.taskName + " task " + taskId);
            }

            // Call the callback to inform the UI of cancellation
            if (callback != null) {
                callback.onTaskCancel();
            }
        }
        else {
            LogUtils.e("Can't find task " + taskId + " to cancel");
            result = false;
        }
        return result;
    }

    /**
     * Runs task immediately on the calling thread.
     * 
     * @return The task result directly (as opposed to the return value of {@link AsyncTask#get()})
     */
    public T runSynchronously()
    {
        onPreExecute();
        final T taskResult = doInBackground((Void) null);
        onPostExecute(taskResult);
        return taskResult;
    }

    public T getResult()
    {
        return result;
    }

    public TaskProgress getProgress() {
        return progress;
    }

    /**
     * Override this to provide the task logic.
     * 
     * @return The task result
     */
    protected abstract T runTask();

    /**
     * Unlike startNewTask, this leaves callback, result and progress untouched.
     */
    public void start() {
        AsyncUtils.executeAsyncTask(this);
    }

    /**
     * A null default gives the initial TaskProgress a null message.
     */
    public String getInitialMessage() {
        return null;
    }

    protected boolean isPublishProgressEvents() {
        return publishProgressEvents;
    }

    /**
     * A sticky EventBus post keeps the latest event for subscribers that register later; the
     * default sends ordinary posts.
     */
    protected boolean isSticky() {
        return false;
    }
}
