/*
 * Builds the developer section of the settings screen as a list of SettingsSubItem entries, fresh
 * on each call to getDeveloperOptions, so whether SyncService.loggedIn is set at that moment
 * decides which items appear. Text items keep their values in PrefUtils preferences under the
 * Prefs keys. Their click listeners either open a tagged dialog through BaseUiUtils, prefilled
 * with the stored value, or write a fixed value and post SettingsUpdatedEvent on the default
 * EventBus. Refreshable items rebuild their summaries from the preference through
 * getStringPreferenceSummary.
 */
package com.welvavex.unity.settings.options

import com.welvavex.common.Platform
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State.Prefs
import com.welvavex.unity.settings.OnSettingsChangeListener
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.settings.SettingsSubItem.CellType
import com.welvavex.unity.settings.SettingsUpdatedEvent
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.UploadUtil
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.SyncService
import org.greenrobot.eventbus.EventBus

object DeveloperSettings {

	/**
	 * Items are added in display order, and three login checks plus one platform check gate them.
	 * For example, a logged-out session on Windows yields 9 items: 4 server and password items,
	 * debug logging, auto-download, restore, export and support token. A logged-in session on a
	 * platform that is neither Windows nor macOS yields only debug logging, export and
	 * mark-unsynced, so 3.
	 */
	fun getDeveloperOptions(): List<SettingsSubItem> {
		val developerOptions = mutableListOf<SettingsSubItem>()

		if (!SyncService.loggedIn) {
			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_directory_server_url), CellType.TEXT_CELL)
					.key(Prefs.pk_directory_server_url.name)
					.persistent(true)
					.refreshable(true)
					.refreshListener { item: SettingsSubItem ->
						item.summary = getStringPreferenceSummary(
							PrefUtils.getInstance().getStringPref(Prefs.pk_directory_server_url.toString(), null)
						)
					}
					.clickable(true)
					.clickListener {
						// This listener only opens the dialog, tagged and prefilled with the
						// stored URL. It does not write the preference itself.
						val currentValue =
							PrefUtils.getInstance().getStringPref(Prefs.pk_directory_server_url.toString(), null)
						BaseUiUtils.getInstance().show(
							DialogArgs<Any>(getText(R.string.pr_directory_server_url), null)
								.setError(false)
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelButtonText(getText(R.string.dialog_cancel))
								.setTag("DIALOG_TAG_DIRECTORY_SERVER_URL")
								.setHasTextInput(true)
								.setTextInputSecure(false)
								.setTextInputDefaultValue(currentValue)
								.setCancelable(true)
						)
					}
					.build()
			)

			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_default_directory_server_url_title), CellType.TEXT_CELL)
					.summary(getText(R.string.pr_default_directory_server_url))
					.persistent(false)
					.refreshable(false)
					.clickable(true)
					.clickListener {
						// Toggles between the development and the production directory URL
						val currentValue =
							PrefUtils.getInstance().getStringPref(Prefs.pk_directory_server_url.toString(), null)
						// Acts as a two-way switch: a stored value equal to the first literal is
						// replaced by the second, and any other value, including an unset one,
						// gets the first.
						if ("https://directory.dev.fieldapp.example/connectService/" == currentValue) {
							PrefUtils.getInstance()
								.setStringPref(Prefs.pk_directory_server_url.toString(), "https://directory.fieldapp.example/connectService/")
						} else {
							PrefUtils.getInstance()
								.setStringPref(Prefs.pk_directory_server_url.toString(), "https://directory.dev.fieldapp.example/connectService/")
						}
						// Posted after the write so that subscribers can redraw. The directory URL
						// item above is refreshable and re-reads this preference in its refresh
						// listener.
						EventBus.getDefault().post(SettingsUpdatedEvent())
					}
					.build()
			)

			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_dev_password_title), CellType.TEXT_CELL)
					.key(Prefs.pk_dev_password.name)
					.persistent(true)
					.refreshable(true)
					.refreshListener { item: SettingsSubItem ->
						item.summary = getStringPreferenceSummary(
							PrefUtils.getInstance().getStringPref(Prefs.pk_dev_password.toString(), null)
						)
					}
					.clickable(true)
					.clickListener {
						val currentValue =
							PrefUtils.getInstance().getStringPref(Prefs.pk_dev_password.toString(), null)
						BaseUiUtils.getInstance().show(
							DialogArgs<Any>(getText(R.string.pr_dev_password_title), null)
								.setError(false)
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelButtonText(getText(R.string.dialog_cancel))
								.setTag("DIALOG_TAG_DEV_PASSWORD")
								.setHasTextInput(true)
								.setTextInputSecure(false)
								.setTextInputDefaultValue(currentValue)
								.setCancelable(true)
						)
					}
					.build()
			)

			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_default_dev_password_title), CellType.TEXT_CELL)
					.summary(getText(R.string.pr_default_dev_password))
					.persistent(false)
					.refreshable(false)
					.clickable(true)
					.clickListener {
						// Overwrites whatever password is stored with this fixed literal, with no
						// confirmation step.
						PrefUtils.getInstance().setStringPref(Prefs.pk_dev_password.toString(), "DEV_PASSWORD_PLACEHOLDER")
						EventBus.getDefault().post(SettingsUpdatedEvent())
					}
					.build()
			)
		}

		developerOptions.add(
			SettingsSubItem.Builder(getText(R.string.pr_debug_logging), CellType.SWITCH_CELL)
				.summary(getText(R.string.pr_debug_logging_summary))
				.key(Prefs.pk_debug_logging.name)
				.persistent(true)
				.defaultValue(false)
				.settingsChangeListener(object : OnSettingsChangeListener() {
					// Calls super first so the item keeps the base listener's handling, then
					// applies the new value to LogUtils at once. Persistence comes from the item's
					// key, with false as the default.
					override fun onSettingsPreferenceChanged(item: SettingsSubItem, value: Boolean) {
						super.onSettingsPreferenceChanged(item, value)
						LogUtils.setDebug(value)
					}
				})
				.build()
		)

		if (!SyncService.loggedIn) {
			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_dev_attachment_autodownload_title), CellType.SWITCH_CELL)
					.key(Prefs.pk_dev_attachment_auto_download.name)
					.persistent(true)
					.defaultValue(true)
					.settingsChangeListener(OnSettingsChangeListener())
					.build()
			)

			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_restore_databases_confirm_title), CellType.TEXT_CELL)
					.clickable(true)
					.clickListener {
						// A click only asks for confirmation under this tag. No restore work runs
						// in this listener.
						BaseUiUtils.getInstance().show(
							DialogArgs<Any>(
								getText(R.string.pr_restore_databases_confirm_title),
								getText(R.string.pr_restore_databases_confirm)
							)
								.setTag("DIALOG_TAG_RESTORE_DATABASES")
								.setCancelable(true)
						)
					}
					.build()
			)
		}

		developerOptions.add(
			SettingsSubItem.Builder(getText(R.string.pr_export_attachments_title), CellType.TEXT_CELL)
				.clickable(true)
				.clickListener { UploadUtil.exportAttachments() }
				.build()
		)

		// Shown on Windows and macOS whether or not the user is logged in.
		if (Platform.isWindows() || Platform.isMacOS()) {
			developerOptions.add(
				SettingsSubItem.Builder("Support Token URL", CellType.TEXT_CELL)
					.persistent(true)
					.clickable(true)
					.clickListener {
						BaseUiUtils.getInstance().show(
							DialogArgs<Any>("Paste Support login URL", null)
								.setError(false)
								.setOkButtonText(getText(R.string.dialog_ok))
								.setCancelButtonText(getText(R.string.dialog_cancel))
								.setTag("DIALOG_TAG_PASTE_SUPPORT_TOKEN_DIALOG")
								.setHasTextInput(true)
								.setTextInputSecure(false)
								.setTextInputDefaultValue("Paste the support login url")
								.setCancelable(true)
						)
					}
					.build()
			)
		}

		// The only item that needs a logged-in session, and it is the exact inverse of the earlier
		// gated blocks.
		if (SyncService.loggedIn) {
			developerOptions.add(
				SettingsSubItem.Builder(getText(R.string.pr_dev_mark_unsynced_wos_and_forms_for_sync_title), CellType.TEXT_CELL)
					.clickable(true)
					.clickListener {
						BaseUiUtils.getInstance().show(
							DialogArgs<Any>(
								getText(R.string.pr_dev_mark_unsynced_wos_and_forms_for_sync_title),
								getText(R.string.pr_dev_mark_unsynced_wos_and_forms_for_sync)
							)
								.setTag("DIALOG_TAG_MARK_UNSYNCED_WOS_AND_FORMS_FOR_SYNC")
								.setCancelable(true)
						)
					}
					.build()
			)
		}

		return developerOptions
	}

	/**
	 * Gives refreshable text items a visible summary. When TextUtils.isEmpty reports the value
	 * empty, it returns the pr_empty_summary resource; otherwise it returns the stored text
	 * unchanged.
	 */
	private fun getStringPreferenceSummary(value: String?): String? {
		return if (TextUtils.isEmpty(value)) {
			Platform.getInstance().getString(R.string.pr_empty_summary)
		} else {
			value
		}
	}
}
