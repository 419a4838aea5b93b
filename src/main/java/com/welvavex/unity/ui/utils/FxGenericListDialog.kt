/*
 * Shows a modal JavaFX alert that lists pick-list items either as radio buttons or as plain
 * labels, with a negative and a positive button. The show method builds both buttons, chooses the
 * body from listContentType, adds a heading when a title is given, and then blocks in showAndWait.
 * In a radio list, choosing an option writes the matching item into a local variable. Both button
 * handlers read that variable and pass it to the caller's callbacks before hiding the alert.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialogLayout
import com.jfoenix.controls.JFXRadioButton
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.GenericListDialog
import com.welvavex.unity.GenericListDialogData
import com.welvavex.unity.R
import com.welvavex.unity.ui.login.StageController
import com.welvavex.unity.util.ListContentType
import com.welvavex.unity.util.PickListItem
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.VBox
import javafx.stage.Modality

class FxGenericListDialog : GenericListDialog() {

    companion object {
        /**
         * Each call assigns a new FxGenericListDialog to the inherited instance field, replacing
         * any earlier one.
         */
        fun createRadioGroupInstance() {
            instance = FxGenericListDialog()
        }
    }

    override fun show(
        dialogData: GenericListDialogData,
        onPositiveButtonClicked: ((PickListItem<Any>?) -> Unit)?,
        onNegativeButtonClicked: ((PickListItem<Any>?) -> Unit)?
    ) {
        val alert = StageController.getInstance().createAlert().apply {
            animation = JFXAlertAnimation.CENTER_ANIMATION
        }
        val dialogContent = dialogData.pickListItems
        val layout = JFXDialogLayout()
        var alertCancelAction: JFXButton? = null
        var neutralAction: JFXButton? = null
        var positiveAction: JFXButton? = null
        // Only the radio-group selection callback sets this value, so in TEXT lists it stays null
        // and both callbacks receive null.
        var userSelectedItem: PickListItem<Any>? = null

        alertCancelAction = JFXButton().apply {
            text = dialogData.negativeButtonText
            setTextColor(this, Colors.welvavexModusBlue)
            setOnAction {
                // The negative callback gets whatever is selected, possibly null, and the alert
                // closes in every case.
                onNegativeButtonClicked?.invoke(userSelectedItem)
                alert.hideWithAnimation()
            }
        }
        layout.actions += alertCancelAction

        // In a TEXT list the positive button closes the alert and passes null. In a RADIO_GROUP
        // list with nothing chosen the click is ignored, and the alert stays open.
        positiveAction = JFXButton().apply {
            text = dialogData.positiveButtonText
            setTextColor(this, Colors.welvavexModusBlue)
            setOnAction {
                // A radio list needs a selection before it can be confirmed
                if (userSelectedItem != null || dialogData.listContentType == ListContentType.TEXT) {
                    onPositiveButtonClicked?.invoke(userSelectedItem)
                    alert.hideWithAnimation()
                }
            }
        }
        layout.actions += positiveAction



        when {
            dialogData.listContentType == ListContentType.RADIO_GROUP -> {
                layout.setBody(createRadioGroupContent(dialogContent) {
                    userSelectedItem = it
                })
            }
            dialogData.listContentType == ListContentType.TEXT -> {
                layout.setBody(createTextDialogContent(dialogContent))
            }
        }
        // A heading is added only for a non-empty title, and then the containers of both the
        // heading and the body get a grey bottom border to separate them.
        if (dialogData.dialogTitle.length > 0) {
            layout.setHeading(Label(dialogData.dialogTitle))
            layout.heading[0].parent.styleClass += "grey-bottom-border"
            layout.body[0].parent.styleClass += "grey-bottom-border"
        }
        alert.setContent(layout)
        // In JavaFX, NEGATIVE_INFINITY is the USE_PREF_SIZE sentinel, so the pane's minimum height
        // follows its preferred height.
        alert.dialogPane.minHeight = Double.NEGATIVE_INFINITY
        alert.dialogPane.content
        alert.initModality(Modality.APPLICATION_MODAL)
        alert.dialogPane.setBackgroundColor(Colors.blue)
        // This blocks until a button handler hides the alert, so the caller's callbacks run before
        // show returns.
        alert.showAndWait()
    }

    private fun createRadioGroupContent(
        pickListItems: List<PickListItem<Any>>,
        selectedCallBack: (PickListItem<Any>) -> Unit
    ): Node {
        val tg = ToggleGroup()
        val box = VBox().apply {
            padding = EdgeInsets.only(top = 16.0)
            alignment = Alignment.centerLeft
        }
        // Every row gets 16 of top padding, and every row except the last also gets 16 below it.
        // With three items, the bottom paddings are 16, 16 and 0.
        pickListItems.forEachIndexed { index, pickListItem ->
            val bottomPadding =
                when (index) {
                    pickListItems.size - 1 -> 0.0
                    else -> 16.0
                }
            val radioButton = JFXRadioButton().apply {
                padding = EdgeInsets.only(top = 16.0, bottom = bottomPadding)
                alignment = Alignment.centerLeft
                text = pickListItem.text
                toggleGroup = tg
                selectedColor = Colors.blue[500].fx
                unSelectedColor = Colors.grey.fx
                textFill = Colors.black.fx
                // All buttons start unselected, so the callback fires only after the user picks
                // one.
                isSelected = false
                styleClass += "form-cell-value"
            }
            box.children += radioButton
        }
        // The chosen toggle is mapped back to its item by matching the label text. If two items
        // share the same text, find returns the first one.
        tg.selectedToggleProperty().addListener { _, _, nv ->
            val rb: JFXRadioButton = tg.selectedToggle as JFXRadioButton
            val selectedItem = pickListItems.find { it.text == rb.text }
            if (selectedItem != null) {
                selectedCallBack.invoke(selectedItem)
            }
        }
        return box
    }

    private fun createTextDialogContent(pickListItems: List<PickListItem<Any>>): Node {
        val box = VBox().apply {
            alignment = Alignment.centerLeft
        }
        pickListItems.forEachIndexed { index, pickListItem ->

            val label = Label()
                .apply {
                    text = pickListItem.text
                    // The theme is looked up again for each label from a new BuildContext, and its
                    // textTheme must be non-null for the subhead colour to apply.
                    val textTheme = Theme.of(BuildContext()).textTheme
                    setTextColor(this, textTheme!!.subhead.color)
                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE
                    styleClass += "form-asset-label1"
                }
            box.children += label
        }
        return box
    }
}
