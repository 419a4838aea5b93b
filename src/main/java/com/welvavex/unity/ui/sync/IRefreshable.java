package com.welvavex.unity.ui.sync;

import com.welvavex.unity.db.SyncSummary;
import com.welvavex.util.android.task.SimpleTaskResult;

/**
 *
 *Interface definition for callbacks for classes which needs to refresh UI based on sync task.
 *
 */
public interface IRefreshable {

    /**
     * Receives the finished sync task's id, result and summary so the implementing screen can
     * refresh its UI.
     */
    public void refresh(long taskId, SimpleTaskResult result, SyncSummary syncSummary, boolean isIncrementalSync);
}
