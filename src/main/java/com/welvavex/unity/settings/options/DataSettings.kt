/*
 * Builds the Data section of the settings panel as one SettingsItem holding a fixed sequence of
 * SettingsSubItems. Most clickable items do no work in their click handler: they show a cancelable
 * confirmation dialog through BaseUiUtils, and the dialog's tag string is what links a later
 * result back to the action. Refreshable items recompute their summaries from DataPrefsUtils each
 * time their refresh listener runs, so the summary given at build time is only a starting value.
 * The send-backup items run two guards, network and then artifacts server URL, before offering
 * confirmation. The clear-backups item alone acts at once, with no dialog.
 */
package com.welvavex.unity.settings.options

import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.settings.DataPrefsUtils
import com.welvavex.unity.settings.QuickFillEnabledEvent
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.UploadUtil

import org.greenrobot.eventbus.EventBus

/**
 * Holds no state, so each call to makeDataOptions builds new item objects and new listeners.
 */
object DataSettings {
	/**
	 * Creates the section of the software settings corresponding to the Data category.
	 *
	 * @return the Data section of the software settings.
	 */
	fun makeDataOptions(): SettingsItem {
		// The order of the add calls sets the order of sub-items in the returned section.
		val options = mutableListOf<SettingsSubItem>()
		// Reused for each item; every built item is added to options before the variable is
		// reassigned.
		var dataItem: SettingsSubItem

		// Work Order Sync Information
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_last_sync_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_last_sync))
				.persistent(false)
				.refreshable(true)
				.refreshListener({ item: SettingsSubItem ->
					item.setSummary(DataPrefsUtils.getLastSyncSummary())
				})
				.build()

		// This item is not clickable; it changes only when refreshed, when its summary becomes
		// DataPrefsUtils.getLastSyncSummary().
		options.add(dataItem)

		// Clear Work Order Cache
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_clear_work_order_cache_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_clear_work_order_cache))
				.persistent(false)
				.clickable(true)
				.clickListener {
					// The click itself clears nothing; it only shows a dialog tagged
					// DIALOG_TAG_CLEAR_WORK_ORDER_CACHE, with error styling off and both OK and
					// Cancel buttons.
					val args = DialogArgs<Any>(getText(R.string.pr_clear_work_order_cache_confirm_title), getText(R.string.pr_clear_work_order_cache_confirm))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_CLEAR_WORK_ORDER_CACHE")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}.build()

		options.add(dataItem)

		// Clear Config Data
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_clear_cache_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_clear_cache))
				.persistent(false)
				.clickable(true)
				.clickListener {
					// Same confirm pattern as the work order cache item; only the strings and the
					// tag differ.
					val args = DialogArgs<Any>(getText(R.string.pr_clear_cache_confirm_title), getText(R.string.pr_clear_cache_confirm))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_CLEAR_CONFIG_CACHE")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}.build()

		options.add(dataItem)

		// Clear Network Maps
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_clear_network_maps_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_clear_network_maps))
				.persistent(false)
				.clickable(true)
				.clickListener {
					// The constructor gets a null message, and the message is supplied afterwards
					// through setMessage using the no-path confirm string.
					val args = DialogArgs<Any>(getText(R.string.pr_clear_network_maps_confirm_title), null)
							.setMessage(getText(R.string.pr_clear_network_maps_confirm_no_path))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_CLEAR_NETWORK_MAPS")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}.build()

		options.add(dataItem)

		// Clear Background Maps
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_clear_base_maps_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_clear_base_maps))
				.persistent(false)
				.clickable(true)
				.clickListener {
					// Built like the network maps dialog: null message in the constructor, then
					// the no-path message set separately.
					val args = DialogArgs<Any>(getText(R.string.pr_clear_base_maps_confirm_title), null)
							.setMessage(getText(R.string.pr_clear_base_maps_confirm_no_path))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_CLEAR_BASE_MAPS")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}.build()

		options.add(dataItem)

		// Clear Artifacts
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_clear_artifacts_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_clear_artifacts))
				.persistent(false)
				.clickable(true)
				.clickListener {
					// Confirm-only as well; any clearing depends on a handler for
					// DIALOG_TAG_CLEAR_ARTIFACTS.
					val args = DialogArgs<Any>(getText(R.string.pr_clear_artifacts_confirm_title), getText(R.string.pr_clear_artifacts_confirm))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_CLEAR_ARTIFACTS")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}.build()

		options.add(dataItem)

		// Delete Backup Files
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_clear_backup_files_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.pr_clear_backup_files))
				.persistent(false)
				.clickable(true)
				.clickListener {
					// Uses the DIALOG_TAG_CLEAR_BACKUP_FILES tag, which differs from the
					// clear-backups item below, which skips confirmation.
					val args = DialogArgs<Any>(getText(R.string.pr_clear_backup_files_confirm_title), getText(R.string.pr_clear_backup_files_confirm))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_CLEAR_BACKUP_FILES")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}.build()

		options.add(dataItem)

		// Show Quick Fill prompts
		dataItem = SettingsSubItem.Builder(getText(R.string.pr_restore_form_copy_prompts_title), SettingsSubItem.CellType.TEXT_CELL)
				.persistent(false)
				.refreshable(true)
				.refreshListener({ item: SettingsSubItem ->
					item.setSummary(if (DataPrefsUtils.prefDataExists())
						getText(R.string.pr_restore_form_copy_prompts_disabled)
					else
						getText(R.string.pr_restore_form_copy_prompts_enabled))
				})
				.clickable(true)
				.clickListener({ item: SettingsSubItem ->
					DataPrefsUtils.getCurrentUser()?.run {
						// Runs only when getCurrentUser() returns non-null; with no user the click
						// does nothing: no log, no deletion, no summary change and no event.
						LogUtils.i("User ${this} requested to restore form copy prompts")
						// Deletes this user's stored preference by name; the refresh listener
						// above shows the disabled text while DataPrefsUtils.prefDataExists() is
						// true and the enabled text otherwise.
						ConfigData.deleteUserPreference(this.getId(), "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS")
						// Sets the summary to enabled straight away, so the text changes without
						// waiting for a refresh.
						item.setSummary(getText(R.string.pr_restore_form_copy_prompts_enabled))
						// Posted only after the preference is deleted, so listeners see the
						// preference already removed.
						EventBus.getDefault().post(QuickFillEnabledEvent())
					}
				})
				.build()

		options.add(dataItem)

		// Send Backup Data
		options.add(makeBackupDataOptions(false))
		// Called twice, false and then true, giving one send item without attachments followed by
		// one with attachments.
		options.add(makeBackupDataOptions(true))
		// Send Latest Backups
		options.add(makeLatestBackupDataOptions())
		// Clear Backups
		options.add(makeClearBackupOptions())
		// The section title and summary come from string resources; options supplies the nine
		// built items and the four helper items, in order.
		return SettingsItem(getText(R.string.pr_data_server_title), getText(R.string.data_prefs_summary), options)
	}

	/**
	 * Creates the subsection of the software settings corresponding to the backup data options.
	 *
	 * @return the backup data options
	 */
	fun makeBackupDataOptions(attachments: Boolean): SettingsSubItem {
		// The attachments flag picks the title here and, below, the summary and the dialog tag, so
		// the two items differ only in these.
		val dataItem = SettingsSubItem.Builder(
				if (attachments)
					getText(R.string.pr_send_db_with_attachments_title)
				else
					getText(R.string.pr_send_db_title)
						, SettingsSubItem.CellType.TEXT_CELL)
				.summary(DataPrefsUtils.getSendDbSummary(attachments))
				.persistent(false)
				.clickable(true)
				.refreshable(true)
				.refreshListener { item -> item.setSummary(DataPrefsUtils.getSendDbSummary(attachments)) }
				.clickListener({
					// Checked first: with no usable network the user gets an OK-only error dialog
					// with no tag, and the labeled return leaves the listener before the URL
					// check.
					if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
						LogUtils.w("Aborting network operation with no network connection")
						val errorNoNetworkArgs = DialogArgs<Any>(getText(R.string.er_no_network_title), getText(R.string.er_no_network))
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelable(true)
						BaseUiUtils.getInstance().show(errorNoNetworkArgs)
						return@clickListener
					}
					// Passing null asks State for the artifacts server URL; a value
					// TextUtils.isEmpty reports as empty stops the flow with an error dialog
					// instead of the confirmation.
					val baseUrl = State.getInstance().getArtifactsServerUrl(null)
					if (TextUtils.isEmpty(baseUrl)) { // if no URL do not show the confirm dialog
						val errorArgs = DialogArgs<Any>(getText(R.string.er_file_upload_no_url_title), getText(R.string.er_file_upload_no_url))
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelable(true)
						BaseUiUtils.getInstance().show(errorArgs)
						return@clickListener
					}
					// Shown only after both guards pass; the tag is
					// DIALOG_TAG_SEND_BACKUP_FILES_WITH_ATTACHMENTS when attachments is true and
					// DIALOG_TAG_SEND_BACKUP_FILES otherwise.
					val args = DialogArgs<Any>(getText(R.string.pr_send_db_confirm_title), getText(R.string.pr_send_db_confirm))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag(if (attachments) "DIALOG_TAG_SEND_BACKUP_FILES_WITH_ATTACHMENTS" else "DIALOG_TAG_SEND_BACKUP_FILES")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}).build()

		return dataItem
	}

	/**
	 * Creates the subsection of the software settings corresponding to the latest backup data options.
	 *
	 * @return the latest backup data options
	 */
	fun makeLatestBackupDataOptions(): SettingsSubItem {

		// The summary comes from the two-argument getSendDbSummary(false, true), both at build
		// time and on every refresh.
		val dataItem = SettingsSubItem.Builder(
				getText(R.string.pr_send_latest_backups_title)
				, SettingsSubItem.CellType.TEXT_CELL)
				.summary(DataPrefsUtils.getSendDbSummary(false, true))
				.persistent(false)
				.clickable(true)
				.refreshable(true)
				.refreshListener { item -> item.setSummary(DataPrefsUtils.getSendDbSummary(false, true)) }
				.clickListener({
					// The same two guards as makeBackupDataOptions, in the same order: network
					// first, then the artifacts server URL.
					if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
						LogUtils.w("Aborting network operation with no network connection")
						val errorNoNetworkArgs = DialogArgs<Any>(getText(R.string.er_no_network_title), getText(R.string.er_no_network))
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelable(true)
						BaseUiUtils.getInstance().show(errorNoNetworkArgs)
						return@clickListener
					}
					val baseUrl = State.getInstance().getArtifactsServerUrl(null)
					if (TextUtils.isEmpty(baseUrl)) { // if no URL do not show the confirm dialog
						val errorArgs = DialogArgs<Any>(getText(R.string.er_file_upload_no_url_title), getText(R.string.er_file_upload_no_url))
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelable(true)
						BaseUiUtils.getInstance().show(errorArgs)
						return@clickListener
					}
					// The item's title string doubles as the dialog title, while the message
					// reuses the send-database confirm text.
					val args = DialogArgs<Any>(getText(R.string.pr_send_latest_backups_title), getText(R.string.pr_send_db_confirm))
							.setError(false)
							.setOkButtonText(getText(R.string.dialog_ok))
							.setCancelButtonText(getText(R.string.dialog_cancel))
							.setTag("DIALOG_TAG_SEND_LATEST_BACKUP_FILES")
							.setCancelable(true)

					BaseUiUtils.getInstance().show(args)
				}).build()

		return dataItem
	}

	/**
	 * Unlike the other actions, this item has no confirmation dialog and no refresh listener, and
	 * its summary is explicitly null.
	 */
	fun makeClearBackupOptions(): SettingsSubItem {
		val dataItem = SettingsSubItem.Builder(
				getText(R.string.pr_clear_backups_title)
				, SettingsSubItem.CellType.TEXT_CELL)
				.summary(null)
				.persistent(false)
				.clickable(true)
				.clickListener {
					// Runs on every click with nothing before it: no network check, no URL check
					// and no prompt.
					UploadUtil.clearBackups(true)
				}.build()

		return dataItem
	}
}
