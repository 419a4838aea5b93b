/*
 * Adapts the shared sync broadcast handling to this app's UI: progress and errors go to the app's
 * progress and dialog helpers, and when a sync finishes it shows either a summary of synced
 * changes or pending update notices before passing the event to the base class.
 */
package com.welvavex.unity.ws

import com.welvavex.common.Platform
import com.welvavex.unity.ui.ArtifactDataManager
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.artifactdownload.ArtifactDownloadScreen
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ui.syncsummary.SyncSummaryAlert
import com.welvavex.unity.ui.syncsummary.SyncSummaryUtil
import com.welvavex.util.FxUiUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.ws.WebServiceException

class FxSyncBroadcastReceiver : BaseSyncBroadcastReceiver() {

    override fun updateOrShowProgress(message: String, progress: Int) {
        FxUiUtils.getInstance().updateOrShowProgress(message, progress, true)
    }

    override fun dismissDialog() {
        FxUiUtils.getInstance().dismissProgress()
    }

    override fun showError(status: WebServiceException.ErrorStatus, title: String, message: String) {
        BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message).setErrorStatus(status))
    }

    /**
     * Does no work and returns false for every result.
     */
    override fun _onSimpleTaskResultCallback(syncResult: SimpleTaskResult): Boolean {
        // nothing to do
        return false
    }

    /**
     * At most one UI action is scheduled: a non-empty summary for a known user (userId not -1)
     * shows the summary alert, while a null or empty summary with an artifact available shows
     * update notices. The base handler runs in every case without waiting for that work.
     */
    override fun onSimpleTaskResult(syncProgressEvent: SyncProgressEvent, background: Boolean) {
        val syncSummary = syncProgressEvent.syncSummary
        val userId = syncProgressEvent.userId

        if (syncSummary != null && !syncSummary.isEmpty && userId != -1L) {
            // Screen checks run inside the runnable, so they see the screen visible when it
            // executes, not when the event arrived.
            Platform.getInstance().foreground(Runnable {
                val isLoginScreen = Navigator.visibleScreen() is LoginScreen
                if (isLoginScreen.not()) { // Don't show the sync summary over the login screen
                    SyncSummaryAlert(SyncSummaryUtil.makeSyncSummaryTitle(syncSummary),
                            SyncSummaryUtil.makeSyncSummaryDisplayItemList(syncSummary)).show()
                }
            })
        } else if ((syncSummary == null || syncSummary.isEmpty) && ArtifactDataManager.isArtifactAvailableForDownload()) {
            Platform.getInstance().foreground(Runnable {
                val currentScreen = Navigator.visibleScreen()
                // Update notices are also kept off the artifact download screen.
                if (currentScreen !is LoginScreen && currentScreen !is ArtifactDownloadScreen) {
                    BaseUiUtils.showUpdateNotices()
                }
            })
        }
        super.onSimpleTaskResult(syncProgressEvent, background)
    }

}
