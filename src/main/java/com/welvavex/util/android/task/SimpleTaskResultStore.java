package com.welvavex.util.android.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of {@link TaskResultStore} that maintains a <tt>Map</tt>
 * of all results, but has no aging policy.
 * <p />
 * This implementation is thread-safe.
 */
public class SimpleTaskResultStore<T extends TaskResult> implements TaskResultStore<T> {
	/**
	 * Entries stay until cleared explicitly; there is no size limit. Every access locks this
	 * instance, and storing twice under one id replaces the earlier result.
	 */
	private final Map<Long, T> taskResults = new HashMap<Long, T>();
	
	/**
	 * Stores a persistent result in the in-memory Map
	 */
	@Override
	public synchronized void storePersistentResult(long taskId, T result) {
		taskResults.put(taskId, result);
	}

	/**
	 * Gets a persistent result from the in-memory Map
	 */
	@Override
	public synchronized T getPersistentResult(long taskId) {
		// Returns null for an unknown id or for one already cleared.
		return taskResults.get(taskId);
	}

	/** 
	 * Removes a persistent result from the in-memory Map
	 */
	@Override
	public synchronized void clearPersistentResult(long taskId) {
		taskResults.remove(taskId);
	}

	/** 
	 * Clears out the entire map immediately, but maintains
	 * the map object for future task results to use.
	 */
	@Override
	public synchronized void clearAll() {
		taskResults.clear();
	}
}
