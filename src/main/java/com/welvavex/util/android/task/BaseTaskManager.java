package com.welvavex.util.android.task;

import android.util.Log;

import com.welvavex.common.util.LogUtils;

public abstract class BaseTaskManager<T extends TaskResult> implements TaskCallback<T> {
	protected final String taskName;
	protected final String progressDialogTag;
	/**
	 * -1 means no task is attached; any non-negative id is treated as a possibly live task.
	 */
	protected long liveTaskId = -1L;
	protected int initialMessage;
	protected boolean cancelable;
	protected boolean determinate;
	protected TaskWithManager<T> task;
	
	public BaseTaskManager(int initialMessage, String taskName, boolean determinate, boolean cancelable) {
		this.initialMessage = initialMessage;
		this.taskName = taskName;
		this.determinate = determinate;
		this.cancelable = cancelable;
		// The tag depends only on taskName, so managers sharing a name share a dialog tag.
		progressDialogTag = "DIALOG_PROGRESS_TASK__" + taskName;
	}
	
	/**
	 * Gets the current task, if it exists.
	 * 
	 * @return the current task, if it exists, otherwise null.
	 */
	protected Task<T> getLiveTask() {
		return Task.getLiveTask(liveTaskId);
	}
	
	protected void clearLiveTask() {
		Task<T> liveTask = getLiveTask();
		if (liveTask != null) {
			// Detaches before the id is forgotten, so the old task no longer reports to this
			// manager.
			liveTask.setCallback(null);
		}
		liveTaskId = -1L;
	}
	
	public void setInitialMessage(int initialMessage) {
		this.initialMessage = initialMessage;
	}
	
	public void setDeterminate(boolean determinate) {
		this.determinate = determinate;
	}
	
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
	
	/**
	 * Starts a new task, showing a dialog.  If a background task already exists, it 
	 * is detached from this manager.
	 */
	public void startNewTask(Task<T> task) {
		// Only TaskWithManager tasks get results forwarded. Any other task type clears the
		// previous value of this.task.
		if (task instanceof TaskWithManager)	{
			this.task = (TaskWithManager<T>)task;
		} else {
			this.task = null;
		}
		
		//
		// Start a new task - if an old one was active, detach from it first.
		//
		clearLiveTask();
		
		liveTaskId = task.startNewTask(this);
		// Dismisses any dialog left from a previous task before the new one is shown.
		reset();	
		try {
			showProgressDialog(task, progressDialogTag);
		}
		catch (IllegalStateException e) {
			// The failure is logged only; the task keeps running without a dialog.
			LogUtils.e("IllegalStateException from " + taskName + " task " + liveTaskId + " progress dialog.show(): " + e.getMessage());
		}
	}
	
	/**
	 * Resets the controller by dismissing the progress dialog.
	 * @return false if no dialog existed
	 */
	protected boolean reset() {
		return dismiss(false);
	}
	
	/**
	 * Dismisses the progress dialog if it currently exists
	 * @param taskDone  true when the task has delivered a result or been cancelled
	 * @return false if no dialog existed
	 */
	protected abstract boolean dismiss(boolean taskDone);
	
	protected abstract void showProgressDialog(Task<T> task, String progressDialogTag) throws IllegalStateException;
	
	/**
	 * Call when the activity that owns this object resumes (maps to the <tt>onResume</tt>
	 * life cycle event).
	 * @return true if the task is still running or its saved result has been delivered
	 */
	public boolean onResume() {
		boolean liveTask = false;
		// Three outcomes: the task still runs (reconnect and show dialog), it finished with a
		// stored result (deliver it), or it finished without one (dismiss and forget).
		if (liveTaskId >= 0) {
			Task<T> task = getLiveTask();
			if (task != null)	{
				task.setCallback(this); // reconnect to the task
				
				LogUtils.i("Running " + taskName + " task " + liveTaskId + " is still alive...");
				baseShowProgressDialog(task, progressDialogTag);
				liveTask = true;
			} else    {
				final T taskResult = getTaskResultStore().getPersistentResult(liveTaskId);
				if (taskResult == null)  {
					LogUtils.e("Dead " + taskName + " task " + liveTaskId + " finished without storing the result.");
					dismiss(false);
					clearLiveTask();
				} else	{
					LogUtils.i("Loading saved result from " + taskName + " task " + liveTaskId);
					liveTask = true;
					// onTaskResult clears liveTaskId, so a later onResume returns false for this
					// task.
					onTaskResult(taskResult);
				}
			}
		}
		return liveTask;
	}
	
	protected abstract void baseShowProgressDialog(Task<T> task, String progressDialogTag) throws IllegalStateException;
	
	//
	// ==== TaskCallback Methods
	//
	
	@Override
	public void onTaskResult(T result) {
		// The dialog is dismissed before the id is cleared, while the task is still identifiable.
		dismiss(true);
		clearLiveTask();
		
		if (task != null) {
			task.onTaskResult(result);
		}
	}
	
	public abstract TaskResultStore<T> getTaskResultStore();
	
	/**
	 * Call when the activity that owns this object pauses (maps to the <tt>onPause</tt>
	 * life cycle event).
	 */
	public void onPause() {
		Task<T> liveTask = getLiveTask();
		if (liveTask != null) {
			// liveTaskId is kept so onResume can reconnect to the same task.
			liveTask.setCallback(null); // detach this activity from the task
		}
	}
	
	public String getTaskName() { return taskName; }

	/**
	 * Call when the activity that owns this object is destroyed (maps to the <tt>onDestroy</tt>
	 * life cycle event).
	 */
	public void onDestroy() {
		// Completely "forget" about the task.
		clearLiveTask();
	}
	
	/**
	 * Detaches from the current task and takes over the task with the given id.
	 */
	public void connectToTask(long taskId) {
		clearLiveTask();
		
		// No callback is attached here; the link to the task is made on the next onResume.
		liveTaskId = taskId;
		if ((liveTaskId >= 0) && LogUtils.isLoggable(Log.DEBUG)) {
			LogUtils.d("Connecting " + taskName + " task " + liveTaskId + " to a different activity");
		}
	}
	
	public boolean cancelLiveTask() {
		if (liveTaskId < 0)	{
			return false;
		}
		
		return Task.cancel(liveTaskId);
	}

	@Override
	public void onTaskCancel() {
		dismiss(true);
		clearLiveTask();
	}
}
