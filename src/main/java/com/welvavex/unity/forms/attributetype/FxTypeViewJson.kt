/*
 * Builds the JavaFX form cell for a field whose value is a ChildAttributeDataList, with one
 * tappable row per child record, in a read-only or an editable form. Both overridden entry points
 * go to createView. It first fills a missing value with an empty list, then builds a title row
 * with an optional add button, then one row per list entry made of labels, a click handler and,
 * when editable, an overflow menu with edit and delete actions. Add, tap and edit all end in
 * showChildAttributeDetails, which opens a ChildAttributeDetailsScreen either as a dialog or
 * pushed on the Navigator. Delete changes the shared list and posts a sticky
 * FieldValueChangedEvent.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXPopup
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.InspectionAllAttributes
import com.welvavex.unity.cityworks.common.ServiceRequestAllAttributes
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.events.FieldValueChangedEvent
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.common.ChildAttributeDataList
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.childattributedetails.ChildAttributeDetailsDialog
import com.welvavex.unity.ui.childattributedetails.ChildAttributeDetailsScreen
import com.welvavex.unity.ui.forms.AssetDetailScreen

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

import org.greenrobot.eventbus.EventBus

class FxTypeViewJson : FxTypeView<TypeJson>(TypeJson()) {
    fun String.url(): String = "Images/Menu.xcassets/" + this + ".imageset/" + this + "@3x.png"

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node =
        createView(customFieldData, featureDetail, false)

    /**
     * geometryType and create are not used; only the editable flag differs from the read-only
     * path.
     */
    override fun createEditableView(
        customFieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        featureDetail: FeatureDetail?,
        create: Boolean
    ): Node = createView(customFieldData, featureDetail, true)

    /**
     * Although the parameter is nullable, the unconditional cast of the value further down makes a
     * non-null customFieldData holding a ChildAttributeDataList a precondition. The add, tap and
     * menu handlers also force featureDetail to non-null, so it must be present for any of them to
     * work.
     */
    private fun createView(
        customFieldData: CustomFieldData?,
        featureDetail: FeatureDetail?,
        editable: Boolean
    ): BorderPane {
        val root = BorderPane()
        val definition = customFieldData?.attributeDefinition
        val shouldShowError = customFieldData?.isShouldShowError ?: false
        val errorMsg = customFieldData?.errorMsg

        // A null value is replaced by an empty list so the casts below and the add button always
        // have a list, unpublished so that showing the field does not mark the form modified. The
        // error flag and message read above are then written back.
        if (customFieldData?.value == null) {
            customFieldData?.setValue(ChildAttributeDataList(), false)
            customFieldData?.isShouldShowError = shouldShowError
            customFieldData?.errorMsg = errorMsg
        }

        // Build the top of the cell
        val titleRow = BorderPane()
        titleRow.padding = EdgeInsets.only(0.0, 15.0,0.0, 0.0)
        titleRow.minHeight = 45.0
        val title = Label(FormCellUtils.makeFormCellLabel(customFieldData, true)).apply {
            alignment = Alignment.centerLeft
            maxWidth = Double.MAX_VALUE
            if (shouldShowError) {
                styleClass.add("form-cell-error-title")
            } else {
                styleClass.add("form-cell-title")
            }
        }
        titleRow.left = title
        if (editable) {
            val config = customFieldData?.attributeDefinition?.configObject
            // The add button is shown when the definition has no config object, or when its config
            // allows it.
            if (config == null || config.isAddButtonVisible)
                titleRow.right = RaisedButton().apply {
                    setTextId(this, R.string.button_add)
                    setTextColor(this, Colors.blue[400])
                    onMouseClicked =
                        EventHandler {
                            // isStillSincePress keeps a drag or scroll that ends on the button
                            // from counting as a click, and runLater moves the work out of the
                            // event dispatch.
                            if (it.isStillSincePress && it.button == MouseButton.PRIMARY)
                                Platform.runLater {
                                    LogUtils.i("Adding new Child Attribute")
                                    if (customFieldData != null) {
                                        @Suppress("UNCHECKED_CAST")
                                        val dataList = customFieldData.value as ChildAttributeDataList
                                        // Opens an empty record with isReadOnly false, isCreate
                                        // true and showAsDialog true; the null attributeData marks
                                        // it as a new child, and the list is passed so the screen
                                        // can work on the same instance.
                                        showChildAttributeDetails(false, true, true, customFieldData, null, dataList, featureDetail!!)
                                    }
                                }
                        }
                }
        }
        root.top = titleRow

        // Build the list of data rows in the cell
        @Suppress("UNCHECKED_CAST")
        val dataList = customFieldData?.value as ChildAttributeDataList
        val dataVBox = VBox()
        // Caps the row container at the window width so long labels wrap instead of widening the
        // form.
        dataVBox.maxWidthProperty().bind(Navigator.stage.widthProperty())
        // For the work order comments column the rows sit closer to the title (3 instead of 10),
        // and every label gets an extra 8 of left indent, which is added at the end of the label
        // setup.
        val topPadding = if(customFieldData.attributeDefinition.columnName == WorkorderAllAttributes.cw_comments_json.name) 3.0 else 10.0
        val leftPadding = if(customFieldData.attributeDefinition.columnName == WorkorderAllAttributes.cw_comments_json.name) 8.0 else 0.0
        dataVBox.padding = EdgeInsets.only(0.0, topPadding,0.0, 0.0)

        if (!dataList.isEmpty()) {
            for (attributeData in dataList) {

				// Skip over rows that are set as deleted Cityworks costs
                if (attributeData.values.containsKey(TypeJson.cityworks_elm_cost_status_key) &&
                    attributeData.values[TypeJson.cityworks_elm_cost_status_key] == CostOperationStatus.DELETED.name) {
                    continue
                }

                // Display data for the row
                val dataDisplaySection = VBox()
                val dataHBox = BorderPane()

				// Returns the texts to show for this record; the first one is styled as the
				// heading and the rest as detail lines.
				val labels = baseAbstractType.getDisplayableListOfChildAttributeLabels(definition, attributeData)

                // Read from the global State for each row, so every row and the delete action use
                // the classification that is current when the cell is built.
                val isCityworksClassification = DomainItemClassification.get(State.getInstance().currentClassificationId).isCityworksClassification
                labels.forEachIndexed { index, attributeDefinitionLabel ->
                    dataDisplaySection.children.add(Label().apply {
                        id = "label $attributeDefinitionLabel"
                        if(isCityworksClassification){
                            text = attributeDefinitionLabel
                            // In Cityworks classifications the third label gets wider line spacing
                            // and black text; the text itself is the same in both branches.
                            if(index == 2) {
                                text = attributeDefinitionLabel
                                lineSpacing = 10.0
                                setTextColor(this,Colors.black)
                            }
                        }else{
                            text = attributeDefinitionLabel
                        }
                        padding = EdgeInsets.symmetric(6.0)
                        isWrapText = true
                        // On an AssetDetailScreen the label width follows the form list width
                        // minus 80 when editable, leaving room for the 60-wide menu button, or
                        // minus 30 when read-only. On other screens it follows the center region
                        // of the visible screen, which must then exist.
                        if (Navigator.visibleScreen() is AssetDetailScreen)
                            bindWidths((Navigator.visibleScreen() as AssetDetailScreen).formCellList.widthProperty()
                                .subtract(if (editable) 80.0 else 30.0))
                        else
                            bindWidths((Navigator.visibleScreen()?.borderPane!!.center as Region).widthProperty())
                        if (index == 0)
                            styleClass.add("form-multi-attribute-label1")
                        else {
                            styleClass.add("form-multi-attribute-label2")
                            // This compares text, so any detail label whose text equals the last
                            // one's also gets this padding.
                            if (attributeDefinitionLabel == labels.last())
                                padding = EdgeInsets.only(0.0, 6.0, 0.0, 6.0)
                        }
                        // Runs after every padding assignment above, so the extra left indent is
                        // applied once, on top of whichever padding the label ended with.
                        padding = Insets(padding.top, padding.right, padding.bottom, padding.left + leftPadding)
                    })
                }
                dataDisplaySection.onMouseClicked =
                    EventHandler {
                        if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                            val config = definition?.configObject
                            // Worked cases: with no config, editable gives a dialog and read-only
                            // gives a read-only pushed screen. With the edit button visible,
                            // editable gives a dialog and read-only gives a read-only pushed
                            // screen. With the edit button hidden, both give a pushed screen,
                            // read-only only when the cell itself is read-only.
                            if (config == null || config.isCanViewDetailScreen) {
                                val isEditButtonVisible = config?.isEditButtonVisible ?: false
                                val isReadOnly = !editable && (config == null || !isEditButtonVisible)
                                val showAsDialog = editable && (config == null || isEditButtonVisible)
                                Platform.runLater {
                                    showChildAttributeDetails(isReadOnly, false, showAsDialog, customFieldData, attributeData, dataList, featureDetail!!)
                                }
                            }
                        }
                    }

                // Display data row in hbox
                dataHBox.left = dataDisplaySection

                // Display hamburger menu
                if (editable) {
                    val hamburgerActionsVBox = VBox()

                    // The menu button is fixed at 60 by 60 by setting min, pref and max to the
                    // same values.
                    val buttonWidth = 60.0
                    val buttonHeight = 60.0

                    hamburgerActionsVBox.alignment = Pos.TOP_RIGHT
                    hamburgerActionsVBox.children.add(RaisedButton().apply {
                        minWidth = buttonWidth
                        minHeight = buttonHeight
                        prefWidth = buttonWidth
                        prefHeight = buttonHeight
                        maxWidth = buttonWidth
                        maxHeight = buttonHeight
                        graphic = ImageView(Image("menu_overflow_grey_normal".url())).apply {
                            fitWidth = 38.0
                            fitHeight = 38.0
                            opacity = 30.0
                        }
                        if(isCityworksClassification)
							// Visibility is only set in Cityworks classifications, where it comes
							// from comparing the column name with the comments columns of work
							// orders, inspections and service requests.
							isVisible = definition?.columnName != WorkorderAllAttributes.cw_comments_json.name || definition?.columnName != InspectionAllAttributes.cw_comments_json.name || definition?.columnName != ServiceRequestAllAttributes.cw_comments_json.name

                        contentDisplay = ContentDisplay.TOP
                        // The action list is rebuilt on every press, so config changes take effect
                        // the next time the menu opens.
                        onAction = EventHandler {
                            val actions = arrayListOf<ActionItem>()
                            // The definition is forced to non-null here, so an editable cell must
                            // have an attribute definition.
                            if (definition!!.configObject == null || definition.configObject.isEditButtonVisible) {
                                actions.add(
                                     ActionItem(
                                         null, R.string.custom_field_child_menu_edit,
                                         Image(ActionsConfig.imageUrl("menu_edit_normal", "Menu")), false,
                                         {
                                             LogUtils.i("Editing attributeData with index: ${attributeData.index}")

                                             // The menu only exists in editable cells, so this
                                             // opens the record as editable (isReadOnly false) in
                                             // a dialog (showAsDialog true).
                                             showChildAttributeDetails(
                                                 !editable,
                                                 false,
                                                 editable,
                                                 customFieldData,
                                                 attributeData,
                                                 dataList,
                                                 featureDetail!!
                                             )
                                         }
                                     )
                                 )
                            }

                            if (definition.configObject == null || definition.configObject.isDeleteButtonVisible) {
                                actions.add(
                                    ActionItem(
                                        null, R.string.custom_field_child_menu_delete,
                                        Image(ActionsConfig.imageUrl("menu_delete_normal", "Menu")), false,
                                        {
                                            LogUtils.i("Removing attributeData with index: ${attributeData.index}")

                                            // Defaults to a plain removal; only the Cityworks
                                            // branch below can keep the row.
                                            var shouldRemoveRowFromTheDataList = true

                                            // To set the status to "Deleted" if the record status is "Synced"
                                            if(isCityworksClassification){
                                                // Looks the record up by its index, which must equal
                                                // its position in dataList for the right entry to be
                                                // changed.
                                                val item = dataList[attributeData.index]

                                                val childItem = item as ChildAttributeData

                                                if (childItem.values.containsKey(TypeJson.cityworks_elm_cost_status_key)) {
                                                    val costStatus :Any = attributeData.values[TypeJson.cityworks_elm_cost_status_key]!!
                                                    // Example: a cost row whose status is SYNCED stays
                                                    // in the list with its status set to DELETED, so the
                                                    // loop above hides it on the next render. A row with
                                                    // any other status, or without the key, is removed
                                                    // outright.
                                                    if(costStatus==CostOperationStatus.SYNCED.toString()){
                                                        shouldRemoveRowFromTheDataList = false
                                                        childItem.set(TypeJson.cityworks_elm_cost_status_key, CostOperationStatus.DELETED.name)
                                                    }
                                                }
                                            }
                                            if(shouldRemoveRowFromTheDataList){
                                                // Removes by index, so the same rule holds: the
                                                // stored index must match the row's current position
                                                // in the list.
                                                dataList.remove(attributeData.index)
                                            }
                                            // The modified time is bumped and the event is posted
                                            // after the list changes, so listeners see the new
                                            // contents. Because the post is sticky, a subscriber
                                            // that registers later still receives the latest
                                            // event.
                                            customFieldData?.updateLastModifiedNanos()
                                            EventBus.getDefault().postSticky(FieldValueChangedEvent(customFieldData))
                                        }
                                    ))
                            }
                            // The popup content is built from the action list each time, and the
                            // popup is anchored to this button, opening from its top-right side.
                            val actionPopup = JFXPopup()
                            val actionOverflowPage = ActionOverflowPage(actions, actionPopup)
                            actionPopup.popupContent =
                                actionOverflowPage.buildNode(BuildContext()) as Region
                            actionPopup.show(this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT)
                        }
                    });
                    // This replaces the TOP_RIGHT set above, so the menu button is centred in its
                    // column.
                    hamburgerActionsVBox.alignment = Pos.TOP_CENTER
                    dataHBox.right = hamburgerActionsVBox
                }

                // Place data row on vbox holding all the data
                dataVBox.children.add(dataHBox)
            }
        }

        root.center = dataVBox
        root.padding = EdgeInsets.only(6.0, 0.0, 0.0, 10.0)

        // Bottom error message if needed
        if (editable && shouldShowError) {
            root.bottom = Label().apply {
                // A null message becomes an empty label, so the bottom area keeps its space while
                // the error flag is set.
                text = customFieldData.errorMsg ?: ""
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                styleClass.add("form-cell-error-label")
                padding = EdgeInsets.only(0.0, 10.0, 0.0, 0.0)
            }
            root.padding = EdgeInsets.only(2.0, 0.0, 0.0, 0.0)
        } else if (editable) {
            root.styleClass.addAll("form-cell", "form-cell-with-bottom-border")
        } else {
            root.styleClass.addAll("form-cell")
        }
        return root
    }

    /**
     * Opens the child record editor for one record of the list. The parent field data is forced to
     * non-null. The trailing empty lambdas pass the screen a callback that does nothing. In dialog
     * mode the screen built first is wrapped in a ChildAttributeDetailsDialog on a later FX pulse.
     * Otherwise a screen built with showAsDialog false is pushed onto the Navigator.
     */
    private fun showChildAttributeDetails(
		isReadOnly: Boolean,
		isCreate: Boolean,
		showAsDialog: Boolean,
		parentCustomFieldData: CustomFieldData?,
		attributeData: ChildAttributeData?,
		attributeDataList: ChildAttributeDataList,
		featureDetail: FeatureDetail) {
		LogUtils.i("FxTypeViewJson.showChildAttributeDetails()")
		val screen = ChildAttributeDetailsScreen(
			isReadOnly,
			isCreate,
			parentCustomFieldData!!,
			attributeData,
			attributeDataList,
			featureDetail,
			showAsDialog) {
		}
		if (showAsDialog) {
			Platform.runLater {
				ChildAttributeDetailsDialog(screen).show()
			}
		} else {
			Navigator.push(ChildAttributeDetailsScreen(
				isReadOnly,
				isCreate,
				parentCustomFieldData!!,
				attributeData,
				attributeDataList,
				featureDetail,
				false) {
			})}
	}
}
