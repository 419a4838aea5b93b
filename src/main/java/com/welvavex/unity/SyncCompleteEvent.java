/*
 * Event describing a finished sync: the user it ran for, its task result, a summary, and whether
 * it ran in the background.
 */
package com.welvavex.unity;

import com.welvavex.unity.db.SyncSummary;
import com.welvavex.util.AbstractEvent;
import com.welvavex.util.android.task.SimpleTaskResult;

public class SyncCompleteEvent extends AbstractEvent {

    private final long userId;
    private final SimpleTaskResult syncResult;
    private final SyncSummary syncSummary;
    private final boolean background;

    public long getUserId() {
        return userId;
    }

    public SimpleTaskResult getSyncResult() {
        return syncResult;
    }

    public SyncSummary getSyncSummary() {
        return syncSummary;
    }

    public boolean isBackground() {
        return background;
    }

    /**
     * All fields are final, so an event's values cannot change after construction.
     */
    public SyncCompleteEvent(long userId, SimpleTaskResult syncResult, SyncSummary syncSummary, boolean background) {
        this.userId = userId;
        this.syncResult = syncResult;
        this.syncSummary = syncSummary;
        this.background = background;
    }

}
