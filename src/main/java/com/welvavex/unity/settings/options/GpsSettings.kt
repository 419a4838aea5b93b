/*
 * Builds the GPS settings section as one SettingsItem whose sub-items share the caller's change
 * listener. The positioning configuration item stores the chosen configuration id as a long in the
 * local preferences. The picker offers id -1 for none, and the same value is the fallback when
 * nothing is stored. The pole height item reads the overridden antenna height from that selected
 * configuration. Refreshing the configuration item removes the stored pole height whenever the
 * selection is cleared or its description changes. The receiver and status items open nothing
 * themselves and only post tagged DialogConfirmEvent instances.
 */
package com.welvavex.unity.settings.options

import com.welvavex.common.Platform
import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State.Prefs
import com.welvavex.unity.State.UserSpecificPrefs
import com.welvavex.unity.settings.OnSettingsChangeListener
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.settings.SettingsSubItem.CellType
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.ItemPicker
import com.welvavex.unity.util.Item
import com.welvavex.unity.util.SavedPositioningConfig
import com.welvavex.unity.util.getText
import org.greenrobot.eventbus.EventBus

/**
 * Builds all GPS related settings items.
 */
object GpsSettings {

	/**
	 * Create all GpsSettings preference items
	 * @param listener the change listener for all elements
	 */
	fun makeGpsOptions(listener: OnSettingsChangeListener): SettingsItem {
		// The order of the adds below is the display order: metric, positioning configuration,
		// pole height, receiver when visible, and status last.
		val preferenceList = mutableListOf<SettingsSubItem>()
		//****************
		// Use Metric
		//****************
		val useMetricPreference = SettingsSubItem.Builder(
			getText(R.string.pr_units_metric),
			CellType.SWITCH_CELL
		)
			.summary(getText(R.string.pr_units_metric_summary))
			.key(Prefs.pk_units_metric.name)
			.persistent(true)
			.defaultValue(true)
			.settingsChangeListener(listener)
			.build()


		//********************
		// Positioning Config
		//******************
		val positionConfigMenu = makePositionConfigItem(listener)


		//********************
		// Pole Height
		//******************
		val poleHeightMenu = makePoleHeightItem(listener)


		preferenceList.add(useMetricPreference)
		preferenceList.add(positionConfigMenu)
		preferenceList.add(poleHeightMenu)

		//**************************
		//  GPS Receiver
		//****************************
		// The GPS receiver item is hidden on macOS and for TMM positioning configurations.
		var isGPSReceiverVisible = true
		// A null configuration leaves the receiver visible. For example, on Windows with a TMM
		// configuration saved the list has 4 items, and on macOS it always has 4; otherwise it has
		// 5.
		val positioningConfig = SavedPositioningConfig.getPositioningConfig()
		if (positioningConfig != null) {
			if (positioningConfig.isTMMPositioningConfig) {
				isGPSReceiverVisible = false
			}
		}
		if (!Platform.isMacOS() && isGPSReceiverVisible) {
			val gpsReceiverMenu = makeGpsReceiverItem(listener)
			preferenceList.add(gpsReceiverMenu)
		}


		val gpsStatusMenu = makeGpsStatusItem(listener)
		preferenceList.add(gpsStatusMenu)

		return SettingsItem(getText(R.string.pr_gps_title), getText(R.string.gps_prefs_summary), preferenceList)
	}

	private fun makePositionConfigItem(listener: OnSettingsChangeListener): SettingsSubItem {
		return SettingsSubItem.Builder(getText(R.string.pr_positioning_configuration), CellType.TEXT_CELL)
			.key(UserSpecificPrefs.pk_positioning_configuration.name)
			.persistent(true)
			.refreshable(true)
			.refreshListener { item ->
				val userName = PrefUtils.getInstance().getStringPref(Prefs.pk_login_username.name, null)
				// With no login username or an uninitialized user database helper, the refresh
				// does nothing and the previous summary stays.
				if (userName != null) {
					if (CommonDatabaseHelper.isUserHelperInitialized()) {
						val selectedItem = getSelectedPositionConfig()

						if (selectedItem == null) {
							// An empty selection shows the none label on Windows and an empty
							// summary elsewhere.
							if (Platform.isWindows()) {
								item.summary = getText(R.string.connect_to_receiver_none)
							} else {
								item.summary = ""
							}

							// The pole height key lives in the global preferences, while the
							// configuration id is read from the local instance.
							PrefUtils.getInstance().remove(Prefs.pk_pole_height.name)
						} else {
							// a changed configuration drops the stored pole height
							if (item.summary != null) {
								// Example: if the last refresh showed "A" and the selected
								// configuration is now "B", the pole height is removed and the
								// summary becomes "B". On the first refresh the summary is null,
								// so nothing is removed.
								if (item.summary != selectedItem.description) {
									PrefUtils.getInstance().remove(Prefs.pk_pole_height.name)
								}
							}
							item.summary = selectedItem.description
						}
					}
				}
			}
			.clickable(true)
			.clickListener {

				// When the user database helper is not initialized, the click is ignored and no
				// picker opens.
				if (CommonDatabaseHelper.isUserHelperInitialized()) {
					val positionConfig = PositioningConfig.findAll()

					val values = mutableListOf<Item>()
					//add None as the first choice
					val none = Item(-1, getText(R.string.connect_to_receiver_none))
					values.add(none)

					val savedConfig = findSavedConfig(positionConfig)
					// Defaults to the none entry, so the picker always receives a preselected
					// item.
					var selected: Item? = none

					if (savedConfig != null) {
						selected = Item(savedConfig.id, savedConfig.description)
					}

					//convert to user friendly objects for UI
					for (config in positionConfig) {
						// The picker lists none followed by findAll in its order, so 3 stored
						// configurations give 4 entries.
						values.add(Item(config.id, config.description))
					}
					ItemPicker.getInstance().show(ItemPicker.SettingListItem.POSITIONING_CONFIG, getText(
						R.string.select_a_position_configuration), values, selected)
				}
			}.settingsChangeListener(listener)
			.build()
	}

	private fun makePoleHeightItem(listener: OnSettingsChangeListener): SettingsSubItem {
		// Not persistent, and the summary comes from the selected configuration's
		// overriddenAntennaHeight rather than from the pk_pole_height preference. For example, a
		// height of 1.8 shows "1.8", and a missing configuration or height shows an empty string.
		return SettingsSubItem.Builder(getText(R.string.pr_pole_height), CellType.TEXT_CELL)
			.key(Prefs.pk_pole_height.name)
			.persistent(false)
			.refreshable(true)
			.refreshListener { item ->

				if (CommonDatabaseHelper.isUserHelperInitialized()) {
					val selectedItem = getSelectedPositionConfig()
					item.summary = selectedItem?.overriddenAntennaHeight?.toString() ?: ""
				}
			}
			.clickable(true)
			.clickListener {
				// Stays null when the helper is not initialized, so the numeric dialog then opens
				// with an empty default.
				var value: PositioningConfig? = null

				if (CommonDatabaseHelper.isUserHelperInitialized()) {
					val positionConfig = PositioningConfig.findAll()
					value = findSavedConfig(positionConfig)
				}

				BaseUiUtils.getInstance().show(
					DialogArgs<Any>(getText(R.string.pr_pole_height), null)
						.setError(false)
						.setOkButtonText(getText(R.string.dialog_ok))
						.setCancelButtonText(getText(R.string.dialog_cancel))
						.setTag("DIALOG_TAG_POLE_HEIGHT")
						.setHasTextInput(true)
						.setTextInputNumeric(true)
						.setTextInputSecure(false)
						.setTextInputDefaultValue(value?.overriddenAntennaHeight?.toString() ?: "")
						.setCancelable(true)
				)
			}
			.settingsChangeListener(listener)
			.build()
	}

	/**
	 * Looks the configuration up by id. When nothing is stored, the id -1 is passed on.
	 */
	private fun getSelectedPositionConfig(): PositioningConfig? {
		val selectedItemId =
			PrefUtils.getLocalInstance().getLongPref(UserSpecificPrefs.pk_positioning_configuration.toString(), -1)

		return PositioningConfig.findById(selectedItemId)
	}

	/**
	 * Searches an already loaded list instead of querying by id. It returns the first
	 * configuration whose id matches the stored one, or null when none matches or the list is
	 * empty.
	 */
	private fun findSavedConfig(configs: List<PositioningConfig>): PositioningConfig? {
		var savedConfig: PositioningConfig? = null

		val selectedItemId =
			PrefUtils.getLocalInstance().getLongPref(UserSpecificPrefs.pk_positioning_configuration.name, -1)

		//find the saved config object within the list
		for (config in configs) {
			if (config.id == selectedItemId) {
				savedConfig = config
				break
			}
		}

		return savedConfig
	}

	private fun makeGpsReceiverItem(listener: OnSettingsChangeListener): SettingsSubItem {
		return SettingsSubItem.Builder(getText(R.string.pr_gps_receiver), CellType.GPS_RECEIVER_CELL)
			.persistent(false)
			.clickable(true)
			.clickListener {
				// Posts the tagged event on the default EventBus rather than showing a dialog, so
				// only subscribers to DialogConfirmEvent act on the click.
				EventBus.getDefault().post(DialogConfirmEvent<Int>("DIALOG_TAG_SHOW_GPS_RECEIVER"))
			}
			.settingsChangeListener(listener)
			.build()
	}

	private fun makeGpsStatusItem(listener: OnSettingsChangeListener): SettingsSubItem {
		return SettingsSubItem.Builder(getText(R.string.pr_gps_status), CellType.TEXT_CELL)
			.persistent(false)
			.clickable(true)
			.clickListener {
				EventBus.getDefault().post(DialogConfirmEvent<Int>("DIALOG_TAG_SHOW_GPS_STATUS"))
			}
			.settingsChangeListener(listener)
			.build()
	}

}
