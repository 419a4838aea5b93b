package com.welvavex.util.android.task;

/**
 * Base implementation for {@link TaskCallback} that contains "do nothing"
 * implementations.  Enables an implementing class to only override the methods
 * which it needs.
 */
public class SimpleTaskCallback<T extends TaskResult> implements TaskCallback<T> {
	@Override
	public void onTaskProgress(Task.TaskProgress taskProgress) { /* do nothing */ }

	/**
	 * Ignores the result, so a subclass that does not override this drops it silently.
	 */
	@Override
	public void onTaskResult(T result) { /* do nothing */ }

	@Override
	public void onTaskCancel() { /* do nothing */ }
}
