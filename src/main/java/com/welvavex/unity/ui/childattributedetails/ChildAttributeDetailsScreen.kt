/*
 * Edits one child record of a parent attribute. The init block builds a CustomFieldData for each
 * child column from the existing or a new ChildAttributeData, applies filters, runs the PostLoad
 * script and builds the list of cells. An anonymous ChildAttributesManager sends field changes and
 * pre-save completion back to this screen. _buildNode shows those cells under a toolbar, and in
 * dialog mode adds Cancel and Save. Saving either re-renders with validation errors or writes into
 * attributeDataList, then closes and posts a sticky FormModifiedEvent. onCreate registers this
 * screen and the manager with EventBus, and onDestroy unregisters both.
 */
package com.welvavex.unity.ui.childattributedetails

import com.jfoenix.controls.JFXListView
import com.welvavex.common.Platform
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.costs.CostsConfig
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.ChildAttributesManager
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.events.ChildAttributeRemovedEvent
import com.welvavex.unity.forms.events.FieldValueChangedEvent
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.events.UpdatePageTitleEvent
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.common.ChildAttributeDataList
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.script.ScriptTriggerEvent
import com.welvavex.unity.script.json.ScriptData
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.forms.FormCell
import com.welvavex.unity.ui.forms.FormCellItem
import java.io.Serializable
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * childValue is replaced with a new ChildAttributeData when null, and edits are copied into it.
 * attributeDataList is the parent's collection, which add, replace and remove act on. hideAction
 * closes the dialog when showAsDialog is true.
 */
class ChildAttributeDetailsScreen(
    val isReadOnly: Boolean,
    val isCreate: Boolean,
    val parentCustomFieldData: CustomFieldData,
    var childValue: ChildAttributeData?,
    val attributeDataList: ChildAttributeDataList,
    val featureDetail: FeatureDetail,
    val showAsDialog: Boolean,
    var hideAction: () -> Unit,
) : Screen() {

    /**
     * Guards against registering twice on a repeated onCreate, which EventBus rejects with an
     * exception; onDestroy resets it.
     */
    private var subscribed = false
    /**
     * Passed to FormModifiedEvent.isModifiedSince and reset on each refresh that such an event
     * triggers.
     */
    private var lastRefreshNanos: Long = 0L

    private val parent: AttributeDefinition = parentCustomFieldData.attributeDefinition
    private var root: Parent? = null

    // list of child attributes
    private val childAttributes: MutableMap<String, CustomFieldData> = mutableMapOf()

    /**
     * Anonymous subclass built in init so its afterPreSaveScript and field-change hooks call back
     * into this screen.
     */
    private var baseAttributesManager: ChildAttributesManager<ChildAttributeDetailsScreen>

    private lateinit var childAttributeCellList: JFXListView<FormCellItem>
    /**
     * Built once in init from childAttributes.keys; mutableMapOf keeps insertion order, so cells
     * follow the order of parent.children.
     */
    private var listOfCells: ObservableList<FormCellItem>

    private var deleteButtonVisible: Boolean = true

    init {
        lastRefreshNanos = System.nanoTime()
        // The childValue!! uses in this class rely on this replacement.
        if (childValue == null) {
            childValue = ChildAttributeData()
        }

        // Null definitions are skipped. A stored value that is not Serializable becomes null
        // through the as? cast. A repeated column name overwrites the earlier entry.
        for (child in parent.children.filterNotNull()) {
            val values = childValue!!.values
            val value = values[child.columnName]
            val columnName = child.columnName
            // Columns ending in "_cost_asset" get their domain values from CostsConfig before
            // their field data is built.
            if (columnName.endsWith("_cost_asset")) {
                CostsConfig.createDomainValuesForChildAssets(
                    featureDetail,
                    child
                )
            }

            childAttributes[child.columnName] =
                CustomFieldData(child, value as? Serializable, child.isVisibility, child.isMultiSelect(isCreate))
        }

        // In onFieldValueChangedEvent, super runs first, so the manager's own handling comes
        // before this screen's filter pass, refresh and script.
        baseAttributesManager =
            object : ChildAttributesManager<ChildAttributeDetailsScreen>(
                this,
                childAttributes,
                parent,
                featureDetail
            ) {
                override fun afterPreSaveScript() {
                    this@ChildAttributeDetailsScreen.afterPreSaveScript()
                }

                override fun onFieldValueChangedEvent(event: FieldValueChangedEvent) {
                    super.onFieldValueChangedEvent(event)
                    this@ChildAttributeDetailsScreen.onFieldValueChangedEvent(event)
                }
            }
        baseAttributesManager.isCreate = isCreate
        baseAttributesManager.isReadOnly = isReadOnly

        // Parent feature attributes come first, then child attributes; putAll lets a child field
        // replace a parent field with the same key, so filters can read both.
        val mergedParentAndChildAttributes = LinkedHashMap(featureDetail.attributes)
        mergedParentAndChildAttributes.putAll(childAttributes)

        // initialize values for filtering
        for (customFieldData in mergedParentAndChildAttributes.values) {
            // Each field's filter runs once against the merged map, with its current value and the
            // create flag.
            BaseFormHelper.getInstance<Any>().applyFilter(
                mergedParentAndChildAttributes,
                customFieldData.attributeDefinition.filteredFieldValues,
                customFieldData.value,
                featureDetail is FormDetail,
                customFieldData.attributeDefinition.columnName,
                isCreate
            )
        }

        // Scripts run only when editable and parseValueRegex is non-empty; the same guard is used
        // for AttributeChanged and PreSave.
        if (!isReadOnly && !TextUtils.isEmpty(parent.parseValueRegex)) {
            baseAttributesManager.runScript(
                ScriptTriggerEvent(
                    parent,
                    ScriptData.Trigger.PostLoad,
                    isCreate
                )
            )
        }

        // Defaults are set after the filters and the PostLoad script, and before the cells are
        // built, so the cells show them.
        if (isCreate) {
            // On the add screen, initialize default values.
            BaseFormHelper.setDefaultValuesForChildAttributes(childAttributes)
        }
        // Delete visibility comes from configObject when there is one; otherwise it stays true.
        if (parent.configObject != null) {
            deleteButtonVisible =
                if (parent.configObject != null) parent.configObject.isDeleteButtonVisible else true
        }

        listOfCells = AssetDetailScreen.createListOfCells(
            baseAttributesManager,
            childAttributes.keys,
            childAttributes
        )

    }

    /**
     * Views refresh on each onCreate, but registration happens only once until onDestroy.
     */
    override fun onCreate() {
        updateViews()
        if (!subscribed) {
            subscribed = true
            EventBus.getDefault().register(this)
            EventBus.getDefault().register(baseAttributesManager)
        }
    }

    /**
     * Also reached through hide(), which calls onDestroy directly after closing the dialog.
     */
    override fun onDestroy() {
        subscribed = false
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().unregister(baseAttributesManager)
        super.onDestroy()
    }

    protected override fun _buildNode(context: BuildContext): Node {

        val parentAttributeDefinition = parent
        root = BorderPane()

        var titleText: String = ""
        var backgroundColor: com.welvavex.experimental.framework.ui.Color = Colors.navigationToolbarColor
        var titleTextColor: com.welvavex.experimental.framework.ui.Color = Colors.white

        // In dialog mode the title uses the add or edit string with the parent's aliasName, on a
        // white bar, at a fixed 1000 by 600 size. Otherwise the title is empty and a back button
        // shows.
        if (showAsDialog) {
            titleText = Platform.getInstance().getString(
                if (isCreate) R.string.custom_field_child_add_title else R.string.custom_field_child_edit_title,
                parentAttributeDefinition.aliasName
            )

            backgroundColor = Colors.white
            titleTextColor = Colors.black
            (root as BorderPane).prefWidth = 1000.0
            (root as BorderPane).prefHeight = 600.0
        }

        val toolbar = NavigationToolbar(
            title = titleText,
            isBackButtonVisible = !showAsDialog,
            backgroundColor = backgroundColor,
            titleColor = titleTextColor
        )
        (root as BorderPane).top = toolbar.buildNode(context)
        val centerView = JFXListView<FormCellItem>()
        childAttributeCellList = centerView
        // NoSelectionModel keeps rows from being selected.
        childAttributeCellList.selectionModel = NoSelectionModel()
        centerView.setCellFactory {
            // Each cell reads the manager's create flag when the cell is made.
            FormCell().also { formCell ->
                formCell.create = baseAttributesManager.isCreate
            }
        }
        // Hides cells whose visibleProperty is false, but always keeps the padding column.
        centerView.items = FilteredList(listOfCells) {
            it.visibleProperty.get() || it.columnName == "_WINDOWS_BLANK_PADDING_COLUMN_NAME"
        }

        centerView.refresh()

        (root as BorderPane).center = centerView

        if (showAsDialog) {
            (root as BorderPane).bottom = HBox().apply {
                alignment = Alignment.center

                children.addAll(
                    RaisedButton().apply {
                        setTextId(R.string.cancel)
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            hide()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    },
                    RaisedButton().apply {
                        setTextId(R.string.save)
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            requestFocus()
                            saveButtonPressed()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    }
                )
            }
        }

        return root as BorderPane
    }

    /**
     * Runs on the JavaFX thread through runLater and calls update() on every cell. With
     * isRequiredRecreation, used after a failed validation, it also marks each field as modified
     * and scrolls to the field named by firstScrollFieldColumnName. indexOf searches the filtered
     * items, so a hidden field gives -1 and no scroll happens; a match at visible row 3 gives
     * scrollTo(3).
     */
    private fun updateViews(isRequiredRecreation: Boolean = false) {
        javafx.application.Platform.runLater {
            var forceScrollIndex = -1
            listOfCells.forEachIndexed { _, formCellItem ->
                if (isRequiredRecreation) {
                    if (formCellItem.columnName == BaseFormHelper.firstScrollFieldColumnName) {
                        forceScrollIndex = childAttributeCellList.items.indexOf(formCellItem)
                    }
                    formCellItem.customFieldData?.updateLastModifiedNanos()
                }

                formCellItem.update()
            }

            if (forceScrollIndex >= 0) {
                LogUtils.i("ChildAttributeDetailScreen error validation force scrollIndex - $forceScrollIndex")
                childAttributeCellList.scrollTo(forceScrollIndex)
            }
        }
    }

    /**
     * Called through the manager's override. It filters only the child attributes, not the merged
     * map, and always passes true as the create flag. It then refreshes the cells and runs the
     * AttributeChanged script for the changed field.
     */
    fun onFieldValueChangedEvent(event: FieldValueChangedEvent) {
        LogUtils.i("ChildAttributeDetailsScreen.onFieldValueChangedEvent: ${event.value?.attributeDefinition}")
        BaseFormHelper.getInstance<Any>().applyFilter(
            childAttributes,
            event.value.attributeDefinition.filteredFieldValues,
            event.value.value,
            featureDetail is FormDetail,
            event.value.attributeDefinition.columnName,
            true
        )
        updateViews()
        if (!isReadOnly && !TextUtils.isEmpty(parent.parseValueRegex)) {
            baseAttributesManager.runScript(
                ScriptTriggerEvent(
                    parent,
                    parent.parseValueRegex,
                    event.value.attributeDefinition,
                    ScriptData.Trigger.AttributeChanged,
                    isCreate
                )
            )
        }
    }

    /**
     * Sticky, so the latest event is delivered on registration too. It refreshes only for the same
     * feature and when the event reports a change since lastRefreshNanos.
     */
    @Subscribe(sticky = true)
    fun onFormModifiedEvent(formModifiedEvent: FormModifiedEvent) {
        if (formModifiedEvent.isModifiedSince(lastRefreshNanos) && formModifiedEvent.isSameId(
                featureDetail
            )
        ) {
            lastRefreshNanos = System.nanoTime()
            LogUtils.i("ChildAttributeDetailsScreen: onFormModifiedEvent reloading page.")
            updateViews()
        }
    }

    /**
     * The sticky event is removed first so later subscribers do not receive it again. The entry at
     * childValue's index is removed, the screen is popped, and a FormModifiedEvent asks the parent
     * form to refresh.
     */
    @Subscribe(sticky = true)
    fun onChildAttributeRemovedEvent(childAttributeRemovedEvent: ChildAttributeRemovedEvent) {
        EventBus.getDefault().removeStickyEvent(childAttributeRemovedEvent)
        LogUtils.i("ChildAttributeDetailsScreen: onChildAttributeRemovedEvent")
        attributeDataList.remove(childValue!!.index)
        Navigator.pop()
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
    }

    /**
     * With a script, saving goes on through the manager's afterPreSaveScript hook. Without one, it
     * goes straight to validation.
     */
    private fun saveButtonPressed() {
        LogUtils.i("ChildAttributeDetailsScreen.saveButtonPressed()")
        if (!isReadOnly && !TextUtils.isEmpty(parent.parseValueRegex)) {
            baseAttributesManager.runScript(
                ScriptTriggerEvent(
                    parent,
                    ScriptData.Trigger.PreSave,
                    isCreate
                )
            )
        } else {
            afterPreSaveScript()
        }
    }

    /**
     * expandSelectedValues fills missingFieldNames. If any field is missing, the cells re-render
     * with scrolling to the error. Otherwise create mode adds the expanded list and edit mode
     * copies values into childValue.
     */
    private fun afterPreSaveScript() {
        val missingFieldNames: MutableSet<String> = LinkedHashSet()
        val childAttributeValueList =
            BaseFormHelper.getInstance<Any>().expandSelectedValues(childAttributes, missingFieldNames)
        if (missingFieldNames.isNotEmpty()) {
            updateViews(true)
        } else {
            if (isCreate) {
                childAttributesAddedEvent(childAttributeValueList)
            } else {
                childAttributeModified(childAttributes)
            }
        }
    }

    /**
     * Each record is added or replaced in attributeDataList. The parent field's timestamp is
     * bumped, and any earlier error on it is cleared, with UpdatePageTitleEvent so the page title
     * is updated.
     */
    private fun childAttributesAddedEvent(childAttributes: List<ChildAttributeData>) {
        for (attributeData in childAttributes) {
            attributeDataList.addOrReplace(attributeData)
        }
        parentCustomFieldData.updateLastModifiedNanos()
        if (parentCustomFieldData.isShouldShowError) {
            parentCustomFieldData.isShouldShowError = false
            parentCustomFieldData.errorMsg = ""
            EventBus.getDefault().post(UpdatePageTitleEvent())
        }
        if (showAsDialog) {
            hide()
        } else {
            Navigator.pop()
        }
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
    }

    /**
     * Runs hideAction, then the lifecycle calls, so the EventBus registrations end when the dialog
     * closes.
     */
    private fun hide() {
        hideAction()
        onPause()
        onDestroy()
    }

    /**
     * Copies each field's current value into childValue under its column name, which writes the
     * edit into the existing record.
     */
    private fun childAttributeModified(childAttributeModified: Map<String, CustomFieldData>) {
        for (key in childAttributeModified.keys) {
            childValue!![key] = childAttributeModified[key]!!.value
        }
        if (isCreate) {
            attributeDataList.addOrReplace(childValue)
        }
        parentCustomFieldData.updateLastModifiedNanos()
        if (showAsDialog) {
            hide()
        } else {
            Navigator.pop()
        }
        EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
    }
}
