/*
 * Scans the current user's work orders, flags the unsynced ones for upload, and builds the lists
 * of settings sections shown to the user. Two builders each create one OnSettingsChangeListener
 * and hand it to most of the sections they add. In the app-level list, the sync section gets its
 * own listener that also restarts auto-sync. The version-click accessors only read and write
 * fields held by AboutSettings. The upload marker reads from WorkData, DomainItem,
 * DomainItemRelationship and FormData, writes up to three id lists into the shared State
 * singleton, and ends with a toast.
 */
package com.welvavex.unity.settings

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.settings.options.AboutSettings
import com.welvavex.unity.settings.options.AccountSettings
import com.welvavex.unity.settings.options.DataSettings
import com.welvavex.unity.settings.options.DeveloperSettings
import com.welvavex.unity.settings.options.GpsSettings
import com.welvavex.unity.settings.options.OtherSettings
import com.welvavex.unity.settings.options.SyncSettings
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.SyncManager

object SettingsUtils {

    /**
     * Each tag's string matches its field name, except the request, dev and change-password tags,
     * whose strings spell out PASSWORD in full.
     */
    @JvmField val DIALOG_TAG_CLEAR_WORK_ORDER_CACHE = "DIALOG_TAG_CLEAR_WORK_ORDER_CACHE"
    @JvmField val DIALOG_TAG_CLEAR_CONFIG_CACHE = "DIALOG_TAG_CLEAR_CONFIG_CACHE"
    @JvmField val DIALOG_TAG_CLEAR_NETWORK_MAPS = "DIALOG_TAG_CLEAR_NETWORK_MAPS"
    @JvmField val DIALOG_TAG_CLEAR_BASE_MAPS = "DIALOG_TAG_CLEAR_BASE_MAPS"
    @JvmField val DIALOG_TAG_CLEAR_ARTIFACTS = "DIALOG_TAG_CLEAR_ARTIFACTS"
    @JvmField val DIALOG_TAG_CLEAR_BACKUP_FILES = "DIALOG_TAG_CLEAR_BACKUP_FILES"
    @JvmField val DIALOG_TAG_SEND_BACKUP_FILES = "DIALOG_TAG_SEND_BACKUP_FILES"
    @JvmField val DIALOG_TAG_SEND_BACKUP_FILES_WITH_ATTACHMENTS = "DIALOG_TAG_SEND_BACKUP_FILES_WITH_ATTACHMENTS"
    @JvmField val DIALOG_TAG_SEND_LATEST_BACKUP_FILES = "DIALOG_TAG_SEND_LATEST_BACKUP_FILES"
    @JvmField val DIALOG_TAG_REQUEST_PW = "DIALOG_TAG_REQUEST_PASSWORD"
    @JvmField val DIALOG_TAG_RESTORE_DATABASES = "DIALOG_TAG_RESTORE_DATABASES"
    @JvmField val DIALOG_TAG_MARK_UNSYNCED_WOS_AND_FORMS_FOR_SYNC = "DIALOG_TAG_MARK_UNSYNCED_WOS_AND_FORMS_FOR_SYNC"
    @JvmField val DIALOG_TAG_DOWNLOAD_INTERVAL = "DIALOG_TAG_DOWNLOAD_INTERVAL"
    @JvmField val DIALOG_TAG_MIN_UPLOAD_INTERVAL = "DIALOG_TAG_MIN_UPLOAD_INTERVAL"
    @JvmField val DIALOG_TAG_DIRECTORY_SERVER_URL = "DIALOG_TAG_DIRECTORY_SERVER_URL"
    @JvmField val DIALOG_TAG_DEV_PW = "DIALOG_TAG_DEV_PASSWORD"
    @JvmField val DIALOG_TAG_DEV_RTX_SUBSCRIPTION = "DIALOG_TAG_DEV_RTX_SUBSCRIPTION"
    @JvmField val DIALOG_TAG_SHOW_GPS_RECEIVER = "DIALOG_TAG_SHOW_GPS_RECEIVER"
    @JvmField val DIALOG_TAG_SHOW_GPS_STATUS = "DIALOG_TAG_SHOW_GPS_STATUS"
    @JvmField val DIALOG_TAG_SHOW_CHANGE_PW_SCREEN = "DIALOG_TAG_SHOW_CHANGE_PASSWORD_SCREEN"
    @JvmField val DIALOG_TAG_PASTE_SUPPORT_TOKEN_DIALOG = "DIALOG_TAG_PASTE_SUPPORT_TOKEN_DIALOG"
    @JvmField val DIALOG_TAG_TELOG_EVENT_SWITCH_OPEN_SYMBOL = "DIALOG_TAG_TELOG_EVENT_SWITCH_OPEN_SYMBOL"
    @JvmField val DIALOG_TAG_TELOG_EVENT_SWITCH_CLOSE_SYMBOL = "DIALOG_TAG_TELOG_EVENT_SWITCH_CLOSE_SYMBOL"
    @JvmField val DIALOG_TAG_POLE_HEIGHT = "DIALOG_TAG_POLE_HEIGHT"

    @JvmField val DEV_DEFAULT_PW = "<DEV_DEFAULT_PASSWORD>"

    @JvmStatic
    fun makeLoginAccessedSettings(): List<SettingsItem> {
        val settings = ArrayList<SettingsItem>()
        val sil = OnSettingsChangeListener()

        settings.add(GpsSettings.makeGpsOptions(sil))
        settings.add(DataSettings.makeDataOptions())
        settings.add(SyncSettings.makeSyncOptions(sil))

        if (Platform.isWindows())
            settings.add(OtherSettings.makeOtherOptions(sil))

        settings.add(AboutSettings.makeAboutOptions())

        return settings
    }

    @JvmStatic
    fun makeAppAccessedSettings(): List<SettingsItem> {
        val settings = ArrayList<SettingsItem>()
        val sil = OnSettingsChangeListener()

        settings.add(GpsSettings.makeGpsOptions(sil))

        settings.add(SyncSettings.makeSyncOptions(object : OnSettingsChangeListener() {
            override fun onSettingsPreferenceChanged(item: SettingsSubItem, value: Boolean) {
                // Calling super first keeps the default handling of the change before auto-sync is
                // restarted.
                super.onSettingsPreferenceChanged(item, value)
                // Restart auto-sync if related settings changed.
                SyncManager.getInstance().startAutoSync()
            }
        }))

        // Expand Backup Data options to add submenu at top level
        val items = ArrayList<SettingsSubItem>()
        items.add(DataSettings.makeBackupDataOptions(false)) // no attachments
        items.add(DataSettings.makeBackupDataOptions(true)) // with attachments
        items.add(DataSettings.makeLatestBackupDataOptions())
        items.add(DataSettings.makeClearBackupOptions())

        // The four backup entries are wrapped in one top-level item, so they appear as a submenu
        // instead of inside the data section.
        val sub = SettingsItem(getText(R.string.backup_data_title), getText(R.string.backup_data_summary), items)
        settings.add(sub)

        // Account options appear only on platforms that are neither macOS nor Windows, and only
        // when SSO is off. For example, on Android with SSO enabled, the section is skipped.
        if (!(Platform.isMacOS() || Platform.isWindows())) {
            if (!State.getInstance().credentials.isSsoEnabled) {
                settings.add(AccountSettings.makeAccountOptions(sil))
            }
        }

        if (Platform.isWindows())
            settings.add(OtherSettings.makeOtherOptions(sil))

        settings.add(AboutSettings.makeAboutOptions())

        return settings
    }

    /**
     * The getter builds a new SettingsItem on every read, so each access gets a fresh developer
     * option list.
     */
    @JvmStatic
    val developerItem: SettingsItem
        get() = SettingsItem(getText(R.string.dev_settings_title), getText(R.string.dev_settings_summary),
                DeveloperSettings.getDeveloperOptions())

    @JvmStatic
    fun getVersionClickCount(): Int {
        return AboutSettings.versionClickCount
    }

    @JvmStatic
    fun setVersionClickCount(versionClickCount: Int) {
        AboutSettings.versionClickCount = versionClickCount
    }

    @JvmStatic
    fun getVersionLastClickNanos(): Long {
        return AboutSettings.versionLastClickNanos
    }

    @JvmStatic
    fun setVersionLastClickNanos(versionLastClickNanos: Long) {
        AboutSettings.versionLastClickNanos = versionLastClickNanos
    }

    /**
     * A work order counts as unsynced when it has no server id and is not DRAFT. Every other work
     * order, including a DRAFT without a server id, goes into syncedWoIds.
     */
    @JvmStatic
    fun markUnsyncedWorkOrdersAndFormsForUpload() {
        // Split the current user's WOs into unsynced (no server id, not draft) and synced ones
        val workOrders = WorkData.queryWorkOrdersForUser(State.getInstance().currentUserId)

        val woIds = ArrayList<Long>()
        val syncedWoIds = ArrayList<Long>()

        for (wo in workOrders) {
            if (wo.serverId == null && wo.status !== BaseDomainItem.Status.DRAFT) {
                woIds.add(wo.id)
            } else {
                syncedWoIds.add(wo.id)
            }
        }

        // Collect COMPLETE forms and child WOs of the unsynced WOs
        val childIds = ArrayList<Long>()
        val formIds = ArrayList<Long>()

        // Both form and child lookups are skipped when no unsynced work orders were found.
        if (woIds.size > 0) {
            LogUtils.i("Found ${woIds.size } Unsynced Work Orders with ids: ${woIds}")

            val forms = FormData.findFormIdsForWorkOrderIdAndStatus(woIds, BaseDomainItem.Status.COMPLETE)
            formIds.addAll(forms)

            // This local shadows the outer workOrders. The child ids it returns are added without
            // checking their own server id or status.
            val workOrders = DomainItem.findChildIds(woIds)
            if (workOrders.size > 0) {
                LogUtils.i("Found ${workOrders.size} Child Work Orders for Unsynced Work Orders with ids: ${workOrders}")
                childIds.addAll(workOrders)
            }
        }

        // Add unsynced related WOs based on synced WOs
        val syncedChildIds = DomainItem.findChildren(syncedWoIds)
        if (syncedChildIds.size > 0) {
            for (childDomainItem in syncedChildIds) {
                if (childDomainItem.serverId == null && childDomainItem.status !== BaseDomainItem.Status.DRAFT) {
                    childIds.add(childDomainItem.id)

                    // Get the parent of the unsynced child WO and add if not already added
                    val parentId = DomainItemRelationship.getParentId(childDomainItem.id)
                    // The contains check stops a parent from being added twice when several of its
                    // unsynced children are found.
                    if (!woIds.contains(parentId)) {
                        woIds.add(parentId)
                    }
                }
            }
        }

        // Each State field is set only when its list is non-empty, so a run that finds nothing
        // leaves any earlier values in place.
        if (woIds.size > 0)
            State.getInstance().modifiedWorkOrderIds = woIds

        if (childIds.size > 0) {
            LogUtils.i("Found ${childIds.size} Child Work Orders with ids: ${childIds}")
            State.getInstance().modifiedRelatedWorkOrderIds = childIds

            // COMPLETE forms of every child collected by either pass are appended to the forms
            // already found for the unsynced parents.
            val forms = FormData.findFormIdsForWorkOrderIdAndStatus(childIds, BaseDomainItem.Status.COMPLETE)
            formIds.addAll(forms)
        }

        if (formIds.size > 0) {
            LogUtils.i("Found ${formIds.size} Forms with ids: ${formIds}")
            State.getInstance().modifiedFormIds = formIds
        }

        // The counts are raw list sizes, so the WO count includes any parents that were promoted
        // because of an unsynced child.
        Platform.getInstance().showToast("Updated ${woIds.size} WOs, ${childIds.size } Child WOs and ${formIds.size} Forms for Sync.", android.widget.Toast.LENGTH_LONG)
    }
}
