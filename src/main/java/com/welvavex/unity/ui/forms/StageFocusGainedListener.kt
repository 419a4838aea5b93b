/*
 * Closes an AssetDetailScreen's secondary stage the first time the main stage gains focus, then
 * unregisters itself so it acts only once.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.unity.ui.Navigator

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class StageFocusGainedListener(private val assetDetailScreen: AssetDetailScreen) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>, oldValue: Boolean, newValue: Boolean) {
        // Only a change from false to true counts; losing focus is ignored.
        if (!oldValue && newValue) {
            // Main stage regained focus: stop listening and hide the secondary stage
            Navigator.stage.focusedProperty().removeListener(this)
            assetDetailScreen.secondaryStage?.scene?.window?.hide()
            assetDetailScreen.secondaryStage = null
        }
    }

}
