package com.welvavex.util.android.concurrent;

import android.util.Log;

import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.Collections;
import java.util.Set;

/**
 * Container for a set of callbacks which will complete operations in parallel.  
 * Facilitates detecting when <em>all</em> callbacks have finished, or when any
 * of them reports a non-SUCCESS result.
 */
public class CallbackGroup<T extends CallbackResult> {
	private final Set<? extends Callback<T>> callbacks;
	private int completedCount = 0;
	private T cachedSuccessResult = null;

	/**
	 * Constructor sets all callbacks in the group atomically.
	 */
	public CallbackGroup(Set<? extends Callback<T>> callbacks, T cachedSuccessResult) {
		// Read-only view: the group cannot change the set, but changes made through the caller's
		// set still show here.
		this.callbacks = Collections.unmodifiableSet(callbacks);
		this.cachedSuccessResult = cachedSuccessResult;
	}

	/**
	 * Waits for all callbacks to complete successfully, or an error result to be returned, 
	 * or the timeout to expire, or the task to be cancelled.
	 * 
	 * @param timeout total amount of time allowed for all operations to complete
	 * @param task optional task whose cancellation stops the wait (may be null)
	 * 
	 * @return a SUCCESS result if all of the callbacks succeeded, otherwise:
	 * <ul>
	 * <li>NULL - not all callbacks finished before the timeout expired, or the task was cancelled</li>
	 * <li>The first non-SUCCESS result found among the callbacks</li>
	 * </ul>
	 */
	public T waitComplete(long timeout, Task task) {
		// The combined status is checked before the timeout, so that any error
		// result which is already available is reported.

		long start = System.currentTimeMillis();

		T result;
		// Polls every 50 ms. The timeout counts from entry, so a timeout of zero or less still
		// gets exactly one status check.
		while ((result = getCombinedStatus()) == null && (task == null || !task.isCancelled()) && (System.currentTimeMillis() - start) < timeout) {
			try { Thread.sleep(50); } 
			catch (InterruptedException e) { Thread.currentThread().interrupt(); break; } // keep the flag and stop waiting
		}
		return result;
	}

	/**
	 * Returns the first non-SUCCESS result found, the cached SUCCESS result once every callback
	 * has a result, or null while any is pending. An empty set counts as all finished.
	 */
	public T getCombinedStatus() {

		int pendingCount = 0;
		boolean allFinished = true;
		for (Callback<T> callback : callbacks) {
			T tempResult = callback.getResult();
			if (tempResult != null) {
				if (tempResult.getStatus() != WebServiceException.ErrorStatus.SUCCESS)	{
					//
					// If any callback reports an error, return it immediately
					//
					return tempResult;
				}
				
				// Only the first SUCCESS seen is kept, so a non-null seed from the constructor is
				// never replaced and is what gets returned.
				if (cachedSuccessResult == null) {
					cachedSuccessResult = tempResult;
				}
			}
			if (tempResult == null) {
				++pendingCount;
				allFinished = false;
			}
		}
		
		int count = callbacks.size();
		if (allFinished) {
			if (LogUtils.isLoggable(Log.DEBUG))	{
				LogUtils.d("All " + count + " callback(s) completed OK");
			}
			completedCount = count;
			// Reached when every callback is finished but no SUCCESS was cached, e.g. an empty set
			// with a null seed.
			if (cachedSuccessResult == null) {
				//
				// If all tasks are done, we really need to return one
				// NOT NULL result.
				//
				throw new IllegalArgumentException("All callback(s) finished but no SUCCESS result");
			}
			return cachedSuccessResult;
		}
		
		int newCompletedCount = count - pendingCount;
		// Logs only when progress changes, e.g. "2/5" once and not again on each 50 ms poll.
		if ((newCompletedCount != completedCount) && LogUtils.isLoggable(Log.VERBOSE))	{
			LogUtils.v(newCompletedCount + "/" + count + " callback(s) completed OK");
		}
		completedCount = newCompletedCount;
		return null;
	}
	
	public int getCompletedCount() {
		return completedCount;
	}
}
