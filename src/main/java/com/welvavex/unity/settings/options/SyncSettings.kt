/*
 * Builds the "Sync" settings group as one SettingsItem holding four SettingsSubItem entries: an
 * auto-sync on/off switch, a Wi-Fi-only switch, and two numeric text cells for the download
 * interval and the minimum upload interval. Each entry is persisted under the name of a
 * State.Prefs constant and reports changes to the listener passed in. The three entries after the
 * first name pk_auto_sync_enable as their enablingPref. The two interval cells follow one pattern.
 * A click opens a numeric text-input dialog prefilled with the stored value. A refresh copies the
 * stored value into the summary and calls SyncManager.startAutoSync().
 */
package com.welvavex.unity.settings.options

import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.settings.OnSettingsChangeListener
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.SyncManager

/**
 * Class that creates the Sync Settings list items displayed to the user
 */
internal object SyncSettings {
    /**
     * Makes the "Sync" settings list items
     */
    fun makeSyncOptions( listener: OnSettingsChangeListener) : SettingsItem {
        // SettingsItem receives the entries in the order they are added to this list.
        val items = ArrayList<SettingsSubItem>()

        // This is the only entry here that defaults to true, while the Wi-Fi switch defaults to
        // false. It is also the pref named by enablingPref on every later entry, and the only one
        // that sets reloadParent(true).
        val autoSyncEnableItem =
                SettingsSubItem.Builder(
                        getText(R.string.pr_enable_auto_sync),
                        SettingsSubItem.CellType.SWITCH_CELL)
                        .key(State.Prefs.pk_auto_sync_enable.name)
                        .persistent(true)
                        .defaultValue(true)
                        .reloadParent(true)
                        .settingsChangeListener(listener)
                        .build()
        items.add(autoSyncEnableItem)


        // Stored under AUTO_SYNC_WIFI_ONLY. Unlike the switch above, it sets no reloadParent.
        val autoSyncWifiOnlyItem =
                SettingsSubItem.Builder(
                        getText(R.string.pr_auto_sync_wifi_only),
                        SettingsSubItem.CellType.SWITCH_CELL)
                        .key(State.Prefs.AUTO_SYNC_WIFI_ONLY.name)
                        .persistent(true)
                        .defaultValue(false)
                        .enablingPref(State.Prefs.pk_auto_sync_enable)
                        .settingsChangeListener(listener)
                        .build()
        items.add(autoSyncWifiOnlyItem)

        // Unlike the switches, this text cell is given no defaultValue. Its summary is filled only
        // by the refresh listener below.
        val autoSyncDownloadIntervalSecondsItem =
                SettingsSubItem.Builder(
                        getText(R.string.pr_auto_sync_download_interval_seconds),
                        SettingsSubItem.CellType.TEXT_CELL)
                        .key(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.name)
                        .persistent(true)
                        .enablingPref(State.Prefs.pk_auto_sync_enable)
                        .refreshable(true).refreshListener(object:OnRefreshListener{
                            // Each refresh does two things: it rereads the stored interval with
                            // null as the fallback, so the summary can end up null, and it calls
                            // startAutoSync() on the SyncManager singleton.
                            override fun onRefresh(item: SettingsSubItem) {
                                // The value is read with toString() of the constant, while the key
                                // above uses name. Both refer to the same stored value only while
                                // toString() returns the name.
                                item.summary = PrefUtils.getInstance()
                                        .getStringPref(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.toString(), null)
                                SyncManager.getInstance().startAutoSync()
                            }
                        })
                        .clickable(true)
                        .clickListener {
                                // The value is read when the cell is clicked, not when the item is
                                // built, so the dialog is prefilled with the latest stored string,
                                // or null if the fallback is used.
                                val defaultValue = PrefUtils.getInstance()
                                        .getStringPref(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.toString(), null)

                                // Apart from the title, the tag DIALOG_TAG_DOWNLOAD_INTERVAL is
                                // the only setting that differs from the upload-interval dialog.
                                // The input is numeric, not secure, and the dialog is cancelable.
                                BaseUiUtils.getInstance().show(
                                        DialogArgs<Any>(
                                                getText(R.string.pr_auto_sync_download_interval_seconds),
                                                null)
                                                .setError(false)
                                                .setOkButtonText(getText(R.string.dialog_ok))
                                                .setCancelButtonText(getText(R.string.dialog_cancel))
                                                .setTag("DIALOG_TAG_DOWNLOAD_INTERVAL")
                                                .setHasTextInput(true)
                                                .setTextInputSecure(false)
                                                .setTextInputNumeric(true)
                                                .setTextInputDefaultValue(defaultValue)
                                                .setCancelable(true)
                                )
                        }
                        .settingsChangeListener(listener)
                        .build()
        items.add(autoSyncDownloadIntervalSecondsItem)

        // This cell mirrors the download-interval cell step for step. Only the pref constant, the
        // title string and the dialog tag differ, so the two cells must be kept in step when
        // either is changed.
        val autoSyncMinimumUploadIntervalSecondsItem =
                SettingsSubItem.Builder(
                        getText(R.string.pr_auto_sync_minimum_upload_interval_seconds),
                        SettingsSubItem.CellType.TEXT_CELL)
                        .key(State.Prefs.AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS.name)
                        .persistent(true)
                        .enablingPref(State.Prefs.pk_auto_sync_enable)
                        .refreshable(true).refreshListener(object:OnRefreshListener{
                            // Same as the download refresh: this sets the summary from the stored
                            // minimum upload interval and then calls startAutoSync().
                            override fun onRefresh(item: SettingsSubItem) {
                                item.summary = PrefUtils.getInstance()
                                        .getStringPref(State.Prefs.AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS.toString(), null)
                                SyncManager.getInstance().startAutoSync()
                            }
                        })
                        .clickable(true)
                        .clickListener {
                                val defaultValue = PrefUtils.getInstance()
                                        .getStringPref(State.Prefs.AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS.toString(), null)

                                // This dialog uses the tag DIALOG_TAG_MIN_UPLOAD_INTERVAL, which
                                // sets it apart from the download-interval dialog.
                                BaseUiUtils.getInstance().show(
                                        DialogArgs<Any>(
                                                getText(R.string.pr_auto_sync_minimum_upload_interval_seconds),
                                                null)
                                                .setError(false)
                                                .setOkButtonText(getText(R.string.dialog_ok))
                                                .setCancelButtonText(getText(R.string.dialog_cancel))
                                                .setTag("DIALOG_TAG_MIN_UPLOAD_INTERVAL")
                                                .setHasTextInput(true)
                                                .setTextInputSecure(false)
                                                .setTextInputNumeric(true)
                                                .setTextInputDefaultValue(defaultValue)
                                                .setCancelable(true)
                                )
                        }
                        .settingsChangeListener(listener)
                        .build()
        items.add(autoSyncMinimumUploadIntervalSecondsItem)

        // The group's title and summary come from string resources, with the four entries beneath
        // them.
        return SettingsItem(getText(R.string.pr_sync_title),
                getText(R.string.sync_prefs_summary), items)
    }
}
