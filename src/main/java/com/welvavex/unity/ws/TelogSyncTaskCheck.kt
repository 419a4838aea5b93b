package com.welvavex.unity.ws

import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile

object TelogSyncTaskCheck : InternalTelogSyncTaskCheck() {
    /**
     * Returns true if the last requested subtenant differs from the subtenant of the
     * last saved config sync.
     */
    fun isNewTelogSync(): Boolean {
        val lastRequestedSubtenant = PrefUtils.getInstance().getLongPref(State.Prefs.pk_login_subtenant.name)
        val sync = ConfigData.queryLastConfigSync()
        // With no saved config sync this is null, so any non-null requested subtenant counts as
        // new.
        val lastSyncedSubtenant = sync?.subTenant

        return if (lastRequestedSubtenant != lastSyncedSubtenant) {
            true
        } else {
            false
        }
    }

    /**
     * Return false if there's no data that needs to be posted.
     */
    fun hasDataPendingSync(): Boolean {
        val attachmentDatasToUpload = AttachmentData.findAttachmentsPendingSync()
        val attachmentFilesToUpload = AttachmentFile.findPendingUpload()
        val modifiedWorkOrders = State.getInstance().modifiedWorkOrderIds
        // Returns true when any one of pending attachment data, pending files or modified work
        // order ids is non-empty.
        if (attachmentDatasToUpload.isEmpty() && attachmentFilesToUpload.isEmpty() && modifiedWorkOrders.isEmpty()) {
            return false
        }

        return true
    }
}
