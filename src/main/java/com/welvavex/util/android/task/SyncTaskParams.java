/*
 * Pairs a sync task with optional serializable parameters, and both fields can be replaced after
 * construction.
 */
package com.welvavex.util.android.task;

import com.welvavex.unity.ws.SyncService;

import java.io.Serializable;

public class SyncTaskParams implements Serializable {
	private static final long serialVersionUID = 7515703682589078446L;

	private SyncService.SyncTask syncTask;
	/**
	 * Null until setParams is called, and typed as Serializable so the whole object stays
	 * serializable.
	 */
	private Serializable params;
	
	public SyncTaskParams(SyncService.SyncTask syncTask) {
		this.syncTask = syncTask;
	}

	public SyncService.SyncTask getSyncTask() {
		return syncTask;
	}

	public void setSyncTask(SyncService.SyncTask syncTask) {
		this.syncTask = syncTask;
	}

	public Serializable getParams() {
		return params;
	}

	public void setParams(Serializable params) {
		this.params = params;
	}
		
}
