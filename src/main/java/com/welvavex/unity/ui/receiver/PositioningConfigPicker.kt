package com.welvavex.unity.ui.receiver

import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.ui.ItemPicker
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.unity.util.Item

import javafx.application.Platform

class PositioningConfigPicker: ItemPicker()  {

    /** show the picker dialog */
    override fun show(settingListItem: ItemPicker.SettingListItem, title: String, items: List<Item>, selectedItem: Item) {

        // The dialog is built on the FX thread whatever thread calls show.
        Platform.runLater {
            // lateinit because onSelected closes over the dialog before it exists; it is assigned
            // before show, so it is set whenever a selection fires.
            lateinit var dialog: PositioningConfigPickerDialog

            // The old config is read before the preference changes, so the location listener can
            // be reset from it after the new config is verified and applied.
            val onSelected = { item: PositioningConfigItem ->
                // Cache off the positioning config so the positioning settings can
                // be applied to the location listener after the new positioning
                // config is applied.
                val oldPositioningConfig = PositioningConfigUtils.getInstance().getPositioningConfig()
                if (item.id == -1L) {
                    PrefUtils.getLocalInstance().setLongPref(State.UserSpecificPrefs.pk_positioning_configuration.name, -1L)
                } else {
                    PrefUtils.getLocalInstance().setLongPref(State.UserSpecificPrefs.pk_positioning_configuration.name, item.id)
                }
                PositioningConfigUtils.reset()
                PositioningConfigUtils.getInstance().verifyPositioningConfiguration()
                SettingsScreen.instance?.refresh()
                dialog.close()

                FxGlobalLocationListener.getInstance(true).reset(oldPositioningConfig)
            }

            // build the new set of picker items based on original Item list and the settings
            val pitems = items.map { PositioningConfigItem(it.id!!, it.displayName, it.id == selectedItem.id) }.toList()

            // Items are flagged selected by matching id with selectedItem.
            dialog = PositioningConfigPickerDialog(title, pitems, onSelected )
            dialog.show()
        }
    }
}
