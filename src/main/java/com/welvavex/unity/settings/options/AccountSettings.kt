package com.welvavex.unity.settings.options

import com.welvavex.unity.R
import com.welvavex.unity.settings.OnSettingsChangeListener
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.util.getText

import org.greenrobot.eventbus.EventBus

/**
 * Holds a single option: the change-password entry.
 */
object AccountSettings {
	/**
	 * Creates the section of the settings panel corresponding to the Change Password section.
	 *
	 * @return the Change Password section of the software settings.
	 */
	fun makeAccountOptions(listener: OnSettingsChangeListener): SettingsItem {
		val options = mutableListOf<SettingsSubItem>()
		var accountItem: SettingsSubItem

		// Change Password
		accountItem = SettingsSubItem.Builder(getText(R.string.pr_change_pwd_title), SettingsSubItem.CellType.TEXT_CELL)
				.summary(getText(R.string.account_summary))
				.settingsChangeListener(listener)
				.clickable(true)
				.clickListener {
					// The click only posts a confirm event carrying this tag string, so the tag
					// must match whatever listens for that event.
					EventBus.getDefault().post(DialogConfirmEvent<Any>("DIALOG_TAG_SHOW_CHANGE_PASSWORD_SCREEN"))
				}.build()

		options.add(accountItem)

		// The section summary reuses the same string as the item summary.
		return SettingsItem(getText(R.string.account_title), getText(R.string.account_summary), options)
	}
}
