package com.welvavex.unity.ws

import com.welvavex.common.Platform
import com.welvavex.unity.SyncCompleteEvent
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.ws.WebServiceException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Receives the SyncProgressEvents the sync posts and hands them to the UI hooks of the platform:
 * progress while a sync runs, then the result. A silent sync shows nothing unless the sync manager
 * forces it to the foreground, which it does when a user asks for a sync while one is running.
 */
abstract class BaseSyncBroadcastReceiver : SyncManager.ISyncBroadcastReceiver {

    @Volatile
    private var forceForeground = false

    /** Whether progress of the running sync is on screen, so its result must dismiss it. */
    @Volatile
    private var progressShown = false

    init {
        EventBus.getDefault().register(this)
    }

    override fun setForceForeground(fg: Boolean) {
        forceForeground = fg
    }

    @Subscribe
    fun onSyncProgressEvent(event: SyncProgressEvent) {
        val result = event.result
        if (result == null) {
            if (!event.isRunSilently || forceForeground) {
                progressShown = true
                updateOrShowProgress(event.message ?: "", event.progress)
            }
        } else {
            // The sync manager clears forceForeground before this runs, so a sync counts as
            // foreground here if it was not silent or its progress was shown.
            val background = event.isRunSilently && !progressShown
            if (progressShown) {
                progressShown = false
                dismissDialog()
            }
            if (!_onSimpleTaskResultCallback(result)) {
                onSimpleTaskResult(event, background)
            }
        }
    }

    abstract fun updateOrShowProgress(message: String, progress: Int)

    abstract fun dismissDialog()

    abstract fun showError(status: WebServiceException.ErrorStatus, title: String, message: String)

    /**
     * Returns true when the result has been dealt with, so onSimpleTaskResult is not called.
     */
    abstract fun _onSimpleTaskResultCallback(syncResult: SimpleTaskResult): Boolean

    /**
     * Shows an error result of a sync in the foreground (an empty title or message is filled in
     * from the status when the error is shown), then posts that work orders may have changed (lists,
     * map and counts reload from the database) and the sync's completion.
     */
    open fun onSimpleTaskResult(syncProgressEvent: SyncProgressEvent, background: Boolean) {
        val result = syncProgressEvent.result
        if (!background && result.isError) {
            val title = result.title ?: result.errorTitle?.let { Platform.getInstance().getString(it) }
            val message = result.message ?: result.errorMessage?.let { Platform.getInstance().getString(it) }
            showError(result.status, title ?: "", message ?: "")
        }
        EventBus.getDefault().postSticky(WorkOrdersUpdatedEvent())
        EventBus.getDefault().postSticky(SyncCompleteEvent(syncProgressEvent.userId, result, syncProgressEvent.syncSummary, background))
    }
}
