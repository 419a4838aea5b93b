/*
 * A simple task result that can also carry a list of follow-on sync tasks, each described by
 * SyncTaskParams, for a caller to launch afterwards.
 */
package com.welvavex.util.android.task;

import com.welvavex.util.android.ws.WebServiceException;

import java.util.Collection;
import java.util.Date;

public class SyncTaskResult extends SimpleTaskResult {
	private static final long serialVersionUID = 6056256911176591382L;

	/**
	 * Null until setFollowOnTasks is called, and the caller's collection is stored by reference
	 * rather than copied.
	 */
	private Collection<SyncTaskParams> followOnTasks;

	public SyncTaskResult(Date timestamp, WebServiceException.ErrorStatus status) {
		super(timestamp, status);
	}
	
	public SyncTaskResult(Date timestamp, WebServiceException.ErrorStatus status, String payload, 
			Integer errorTitle, Integer errorMessage) {
		super(timestamp, status, payload, errorTitle, errorMessage);
	}
	
	public void setFollowOnTasks(Collection<SyncTaskParams> followOnTasks) {
		this.followOnTasks = followOnTasks;
	}
	
	public Collection<SyncTaskParams> getFollowOnTasks() {
		return followOnTasks;
	}
	
	/**
	 * Returns true if this task contains at least one follow-on task to launch.
	 */
	public boolean hasFollowOnTasks() {
		// Null and empty both count as having no follow-on tasks, so an empty list returns false.
		return (followOnTasks != null) && !followOnTasks.isEmpty();
	}
}
