/*
 * Builds a JavaFX page that lists work-order tasks, each as a header row with a chevron, a
 * description and start, stop or completed buttons, followed by a collapsible box of that task's
 * attribute fields. The constructor reads per-task attribute data, builds one CustomFieldData per
 * field per task and registers buttons, editable cells and section boxes in keyed maps. Button
 * handlers and edit callbacks then look those entries up by task id. They validate that the actual
 * start date is not after the actual finish date, and they move the task between its three button
 * states. Every accepted change goes through setFieldValue, which copies the task's field values
 * back into its attribute data and posts a sticky form-modified event.
 */
package com.welvavex.unity.forms.attributetype

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes.task_actual_finish_date
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes.task_actual_start_date
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes.task_description
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes.task_response
import com.welvavex.unity.cityworks.workorders.TasksAttributeDefinitions
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.kotlinutils.deepCopy
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.text
import java.io.Serializable
import java.util.Date
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableMap
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Border
import javafx.scene.layout.BorderPane
import javafx.scene.layout.BorderStroke
import javafx.scene.layout.BorderStrokeStyle
import javafx.scene.layout.BorderWidths
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import org.greenrobot.eventbus.EventBus

class CityworksTasksListPage(
    val customFieldData: CustomFieldData?,
    val featureDetail: FeatureDetail?,
    val isCreate: Boolean,
    val isReadOnly: Boolean
) {
    /**
     * Top-level node: the task container sits in its center.
     */
    var root = BorderPane()
    /**
     * Number of tasks that already had both actual dates when their headers were built; within
     * this class it only grows in toggleTaskButtonsVisibility.
     */
    var completedTaskCount: Int = 0
    /**
     * Backs the "tasks completed" label text, so the label created before the headers still shows
     * the final count.
     */
    private val completedTaskCountProperty = SimpleStringProperty()
    /**
     * Keyed as state prefix, underscore, task id (for example "STOP_42"), so the show*Button
     * methods can find a task's three buttons.
     */
    var taskProgressButtons: MutableMap<String, RaisedButton> = mutableMapOf()
    var START = "START"
    var STOP = "STOP"
    var COMPLETED = "COMPLETED"
    /**
     * Task id to column name to the CustomFieldData shown for that column; the handlers read dates
     * from here, and setFieldValue writes through it.
     */
    private val taskIdAttributeDataListMap = mutableMapOf<String, MutableMap<String, CustomFieldData>>()
    /**
     * Editable field views keyed as column name, underscore, task id; read-only and hidden fields
     * are never added, so lookups for them return null.
     */
    private var listOfCells: ObservableMap<String, Node> = FXCollections.observableHashMap<String, Node>()
    /**
     * Task id to that task's field box; it has an entry only if the task has at least one visible
     * field.
     */
    private var listOfSectionChildren: ObservableMap<String, Node> = FXCollections.observableHashMap<String, Node>()
    /**
     * Task id to the task's attribute data; setFieldValue writes edited values back into these
     * objects.
     */
    private var attributeDataMap: Map<String, ChildAttributeData> = mutableMapOf()

    init {
        // The page starts with an empty container for each task; the map's iteration order decides
        // the order of the task sections.
        attributeDataMap = TasksAttributeDefinitions.getTaskAttributeDataMap(customFieldData)
        val container = VBox()
        // The completed count label appears only in read-only mode and only when there are tasks.
        if (isReadOnly && attributeDataMap.isNotEmpty()) {
            container.children.add(completedTasksCountLabel())
        }
        // Shared across all tasks; a copy is stored per task id
        val taskChildAttributes = mutableMapOf<String, CustomFieldData>()
        attributeDataMap.forEach { (taskId, attributeData) ->
            val taskHeaderContainer = VBox().apply {
                // Header and field boxes bind managed to visible so a hidden box also gives up its
                // layout space.
                padding = EdgeInsets.only(15.0, 15.0, 15.0, 0.0)
                style = "-fx-background-radius: 30;-fx-border-radius: 30;"
                managedProperty().bind(visibleProperty())
            }
            val taskChildContainer = VBox().apply {
                padding = EdgeInsets.only(15.0, 0.0, 15.0, 0.0)
                managedProperty().bind(visibleProperty())
            }
            // Each task gets its own deep copy of the definitions, so per-task changes made by
            // modifyTaskResponseAttributeDefinition do not reach the shared definition or other
            // tasks.
            deepCopy(customFieldData?.attributeDefinition)?.children?.forEach { child ->
                val fieldValue = attributeData.values[child.columnName]
                TasksAttributeDefinitions.modifyTaskResponseAttributeDefinition(child, attributeData)

                val customFieldDataResponse = CustomFieldData(child, fieldValue as Serializable?, child.isVisibility, child.isMultiSelect(isCreate))

                // Keys are column names, so each task overwrites the entries left by the previous
                // task; once its loop ends, the snapshot for this task holds only its own fields.
                taskChildAttributes[child.columnName] = customFieldDataResponse
                // toMutableMap makes a new map per task. The CustomFieldData objects in it are the
                // same instances passed to the views below.
                taskIdAttributeDataListMap[taskId] = taskChildAttributes.toMutableMap()

                val isEditable = BaseTypeView.isEditable(
                    isCreate,
                    isReadOnly,
                    customFieldDataResponse.attributeDefinition
                )
                // Hidden fields still get stored in the per-task map, so setFieldValue and the
                // button handlers can use them; they just get no view.
                if (child.isVisibility) {
                    val attributeView = if (isEditable) createEditableView(
                        child,
                        customFieldDataResponse,
                        taskId
                    ) else createReadOnlyView(child, customFieldDataResponse)

                    val box3 = VBox().apply {
                        setBackgroundColor(Colors.white)
                        children.add(attributeView)
                        managedProperty().bind(visibleProperty())
                    }

                    taskChildContainer.children.add(box3)
                    if (isEditable) {
                        listOfCells[child.columnName + "_" + taskId] = attributeView
                    }

                    taskChildContainer.children.add(divider())
                    // Set only after a visible field exists, which is what lets sectionHeader
                    // below hide or show this box.
                    listOfSectionChildren[taskId] = taskChildContainer
                }
            }

            val actualStartDate = attributeData.values[task_actual_start_date.name]?.toString()
            val actualFinishDate = attributeData.values[task_actual_finish_date.name]?.toString()

            // The header is built after the field loop on purpose: the button-state logic and the
            // chevron both read listOfSectionChildren[taskId], which has to exist by then.
            taskHeaderContainer.children.addAll(
                sectionHeader(attributeData, taskId, actualStartDate, actualFinishDate),
                divider()
            )

            container.children.addAll(taskHeaderContainer, taskChildContainer)
        }

        root.apply {
            // With no tasks, the empty container shows only the "no tasks found" message;
            // otherwise the page gets a light gray background behind the white rows.
            if (attributeDataMap.isEmpty()) {
                padding = EdgeInsets.only(0.0, 20.0, 0.0, 0.0)
                noTasksFoundLabel(container)
            } else {
                padding = EdgeInsets.only(0.0, 0.0, 0.0, 200.0)
                setBackgroundColor(Colors.lightGray)
            }
            center = container
        }
    }

    private fun createReadOnlyView(
        child: AttributeDefinition,
        customFieldDataResponse: CustomFieldData
    ): Node {
        // The factory picks the view type from the field type; the cast assumes it returns an
        // FxTypeView.
        val type: FxTypeView<*> = FxTypeFactory.getInstance<FxTypeView<*>>().getType(child.fieldType) as FxTypeView<*>
        return type.createReadonlyView(customFieldDataResponse, featureDetail)
    }

    /**
     * workOrderId is the task id; it keys the per-task maps in the change callback below.
     */
    private fun createEditableView(
        child: AttributeDefinition,
        customFieldDataResponse: CustomFieldData,
        workOrderId: String
    ): Node {
        val type: FxTypeView<*> = FxTypeFactory.getInstance<FxTypeView<*>>().getType(child.fieldType) as FxTypeView<*>
        val geometryType = featureDetail?.featureInfo?.geometryType
        // The trailing lambda runs when the user changes the field; it validates date edits before
        // the value is stored.
        return type.createEditableView(
            customFieldDataResponse,
            geometryType,
            featureDetail,
            isCreate
        ) { value ->
            val columnName = value.attributeDefinition?.columnName
            // Date changes are checked against the task's stored actual start and finish values,
            // and those values drive the button state.
            if (value.attributeDefinition.fieldType == FieldType.FieldTypeDate) {
                val startDateCustomFieldData = taskIdAttributeDataListMap[workOrderId]?.get(task_actual_start_date.name)
                val finishDateCustomFieldData = taskIdAttributeDataListMap[workOrderId]?.get(task_actual_finish_date.name)

                // When both dates are stored, the start must be equal to or before the finish; for
                // example, start 10:00 and finish 09:00 fails both checks, so the prompt shows and
                // the edited value is cleared.
                if (startDateCustomFieldData?.value != null && finishDateCustomFieldData?.value != null) {
                    val (taskStartDate, taskFinishDate) = TypeCityworksTask.getLocalDateTimePair(
                        startDateCustomFieldData,
                        finishDateCustomFieldData
                    )
                    if (!(taskStartDate?.equals(taskFinishDate) == true || taskStartDate?.isBefore(taskFinishDate) == true)) {
                        TypeCityworksTask.showDateValidationErrorPrompt()
                        value.setValue(null)
                    } else {
                        showCompletedButton(workOrderId)
                    }
                } else {
                    // When only the start is known, setting it moves the task to the stop state.
                    if (columnName == task_actual_start_date.name && value.value != null) {
                        showStopButton(workOrderId)
                    }
                    if (columnName == task_actual_finish_date.name && value.value != null) {
                        val (taskStartDate, taskFinishDate) = TypeCityworksTask.getLocalDateTimePair(
                            startDateCustomFieldData,
                            value
                        )
                        // A finish with no start, or a finish earlier than the start, is refused;
                        // otherwise the task shows as completed.
                        if (taskStartDate == null || taskFinishDate?.isBefore(taskStartDate) == true) {
                            TypeCityworksTask.showDateValidationErrorPrompt()
                            value.setValue(null)
                        } else {
                            showCompletedButton(workOrderId)
                        }
                    }
                }
            }

            // Runs on every change, date or not, and also after a value has been cleared by the
            // checks above.
            setFieldValue(workOrderId, value)
        }
    }

    private fun sectionHeader(
        attributeData: ChildAttributeData,
        taskId: String,
        actualStartDate: String?,
        actualFinishDate: String?
    ): HBox {
        val box2 = HBox().apply {
            setBackgroundColor(Colors.white)
            minHeight = 46.0
            padding = EdgeInsets.only(0.0, 15.0, 10.0, 15.0)
        }
        val taskStartButton = startButton(taskId)
        val taskStopButton = stopButton(taskId)
        val taskCompletedButton = completedButton(taskId)
        // Must run after the three buttons are created, because the show*Button calls find them in
        // taskProgressButtons; it must also run before the chevron is built, so the chevron sees
        // whether the section was collapsed.
        toggleTaskButtonsVisibility(actualStartDate, taskId, actualFinishDate)

        val expandCollapseButton = expandCollapseButton(taskId)

        val headerLabel = sectionHeaderLabel(attributeData)

        // Read-only pages hide start and stop, while the completed button keeps whatever
        // visibility the toggle gave it.
        if (isReadOnly) {
            taskStartButton.isVisible = false
            taskStopButton.isVisible = false
        }
        // A growing spacer pushes the buttons to the right edge.
        val region = Region()
        HBox.setHgrow(region, Priority.ALWAYS)

        box2.children.addAll(
            expandCollapseButton,
            headerLabel,
            region,
            taskStartButton,
            taskStopButton,
            taskCompletedButton
        )
        return box2
    }

    private fun toggleTaskButtonsVisibility(
        actualStartDate: String?,
        taskId: String,
        actualFinishDate: String?
    ) {
        // Picks the button state from the stored dates: no start shows start, a start without a
        // finish shows stop, and both show completed.
        if (actualStartDate.isNullOrBlank()) {
            showStartButton(taskId)
        } else if (actualFinishDate.isNullOrBlank()) {
            showStopButton(taskId)
        } else {
            showCompletedButton(taskId)
            val isStopButtonClicked = expandedTasksMap[taskId]
            // Completed tasks start collapsed unless expandedTasksMap marks them expanded, for
            // instance after a stop click in an earlier instance.
            if (isStopButtonClicked == null || (isStopButtonClicked == false)) {
                listOfSectionChildren[taskId]?.isVisible = false
            }
            completedTaskCount++
        }
        // For example, with 3 tasks of which 2 had both dates, the string resource is filled with
        // 3 and then 2.
        completedTaskCountProperty.value = text(
            R.string.tasks_completed,
            attributeDataMap.size,
            completedTaskCount
        )
    }

    private fun expandCollapseButton(taskId: String) = RaisedButton().apply {
        minHeight = 46.0
        minWidth = 46.0
        alignment = Pos.CENTER
        styleClass.add("chevron-checkbox")
        // If the task has no field box, the chevron starts in the expanded state.
        var isSelected: Boolean = listOfSectionChildren[taskId]?.isVisible ?: true
        setOnAction {
            isSelected = isSelected.not()
            // Records the state in the companion map so a rebuilt page can restore it.
            expandedTasksMap[taskId] = isSelected
            listOfSectionChildren[taskId]?.isVisible = isSelected
            graphic = if (isSelected) {
                expandedArrow()
            } else {
                collapsedArrow()
            }
        }
        // Sets the starting chevron before any click.
        graphic = if (isSelected) {
            expandedArrow()
        } else {
            collapsedArrow()
        }
    }

    private fun sectionHeaderLabel(attributeData: ChildAttributeData) = Label().apply {
        minHeight = 46.0
        HBox.setHgrow(this, Priority.ALWAYS)
        alignment = Pos.CENTER
        text = attributeData.values[task_description.name].toString()
        style = "-fx-font-size: 18;-fx-font-weight: bold;"
    }

    private fun startButton(taskId: String) = RaisedButton().apply {
        managedProperty().bind(visibleProperty())
        alignment = Pos.CENTER_RIGHT
        minHeight = 46.0
        setBackgroundColor(Colors.white)
        border = Border(
            BorderStroke(
                Colors.welvavexModusBlue.fx,
                BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY,
                BorderWidths.DEFAULT
            )
        )
        graphic = ImageView(Image("ic_start".url())).apply {
            fitWidth = 32.0
            fitHeight = 32.0
        }
        contentDisplay = ContentDisplay.LEFT
        graphicTextGap = 10.0
        text = getText(R.string.start)
        setTextColor(Colors.welvavexModusBlue)
        style = "-fx-font-size: 16;-fx-font-weight: bold;"
        // Stamps the actual start date with the current time and moves the task to the stop state;
        // nothing happens if the task has no start-date field.
        setOnAction {
            val startDateCustomFieldData = taskIdAttributeDataListMap[taskId]?.get(task_actual_start_date.name)
            val columnName = startDateCustomFieldData?.attributeDefinition?.columnName
            if (startDateCustomFieldData != null) {
                startDateCustomFieldData.value = Date()
                setFieldValue(taskId, startDateCustomFieldData)
                val date = FxTypeFactory.getInstance<FxTypeView<*>>().getType(
                    startDateCustomFieldData.attributeDefinition.fieldType
                ) as FxTypeViewDate
                // The start-date view is updated only when registered in listOfCells, which only
                // happens when it is visible and editable. The cast assumes the
                // column's field type is a date.
                listOfCells[columnName + "_" + taskId]?.let { date.setViewValue(it, startDateCustomFieldData) }
                showStopButton(taskId)
            }
        }
        // Registered under its state key so the show*Button methods can toggle it.
        taskProgressButtons[START + "_" + taskId] =
            (this)
    }

    private fun stopButton(taskId: String) = RaisedButton().apply {
        managedProperty().bind(visibleProperty())
        minHeight = 46.0
        alignment = Pos.CENTER_RIGHT
        setBackgroundColor(Colors.welvavexModusRed)
        border = Border(
            BorderStroke(
                Colors.welvavexModusRed.fx,
                BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY,
                BorderWidths.DEFAULT
            )
        )
        graphic = ImageView(Image("ic_stop".url())).apply {
            fitWidth = 32.0
            fitHeight = 32.0
        }
        contentDisplay = ContentDisplay.LEFT
        graphicTextGap = 10.0
        text = getText(R.string.stop)
        setTextColor(Colors.white)
        style = "-fx-font-size: 16;-fx-font-weight: bold;"
        // Stamps the finish date with the current time and accepts it only if a start date exists
        // and is not later.
        setOnAction {
            val finishDateCustomFieldData = taskIdAttributeDataListMap[taskId]?.get(task_actual_finish_date.name)
            val columnName = finishDateCustomFieldData?.attributeDefinition?.columnName
            if (finishDateCustomFieldData != null) {
                // The value is written to the stored field before validation; both failure
                // branches set it back to null without calling setFieldValue.
                finishDateCustomFieldData.value = Date()
                val startDateCustomFieldData = taskIdAttributeDataListMap[taskId]?.get(task_actual_start_date.name)

                if (startDateCustomFieldData?.value != null && finishDateCustomFieldData.value != null) {
                    val (taskStartDate, taskFinishDate) = TypeCityworksTask.getLocalDateTimePair(
                        startDateCustomFieldData,
                        finishDateCustomFieldData
                    )
                    if (taskStartDate?.equals(taskFinishDate) == true || taskStartDate?.isBefore(taskFinishDate) == true) {
                        setFieldValue(taskId, finishDateCustomFieldData)
                        val date = FxTypeFactory.getInstance<FxTypeView<*>>().getType(
                            finishDateCustomFieldData.attributeDefinition.fieldType
                        ) as FxTypeViewDate
                        listOfCells[columnName + "_" + taskId]?.let { date.setViewValue(it, finishDateCustomFieldData) }
                        // Marks the task as expanded, so toggleTaskButtonsVisibility leaves a
                        // completed section open when the page is rebuilt.
                        expandedTasksMap[taskId] = true
                        showCompletedButton(taskId)
                    } else {
                        TypeCityworksTask.showDateValidationErrorPrompt()
                        finishDateCustomFieldData.value = null
                    }
                } else {
                    // Without a start date, the finish is dropped with no prompt.
                    finishDateCustomFieldData.value = null
                }
            }
        }
        taskProgressButtons[STOP + "_" + taskId] =
            (this)
    }

    /**
     * Has no action handler; it only shows that the task is finished.
     */
    private fun completedButton(taskId: String) = RaisedButton().apply {
        managedProperty().bind(visibleProperty())
        minHeight = 46.0
        alignment = Pos.CENTER_RIGHT
        setBackgroundColor(Colors.successGreen)
        border = Border(
            BorderStroke(
                Colors.successGreen.fx,
                BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY,
                BorderWidths.DEFAULT
            )
        )
        contentDisplay = ContentDisplay.LEFT
        graphicTextGap = 10.0
        text = getText(R.string.completed)
        setTextColor(Colors.white)
        style = "-fx-font-size: 16;-fx-font-weight: bold;"
        taskProgressButtons[COMPLETED + "_" + taskId] =
            (this)
    }

    /**
     * Both maps are dereferenced with !!, so the task id must be a key of attributeDataMap and
     * must have a stored field map, which requires at least one attribute child.
     */
    private fun setFieldValue(workOrderId: String, customFieldData: CustomFieldData) {
        val fieldAttributeData = attributeDataMap[workOrderId]
        // Keys are column names. The matching field gets the new value only if its definition
        // allows editing.
        taskIdAttributeDataListMap[workOrderId]!!.forEach { (key, value) ->
            if (value.attributeDefinition.columnName == customFieldData.attributeDefinition.columnName) {
                if (value.attributeDefinition?.isEditable == true ||
                    value.attributeDefinition?.isEditableInEditMode == true
                ) {
                    value.value = customFieldData.value
                    // A task response change re-runs the response definition update with the new
                    // response string, or an empty string when the value is null.
                    if (value.attributeDefinition.columnName.equals(task_response.name)) {
                        fieldAttributeData?.let {
                            TasksAttributeDefinitions.modifyTaskResponseAttributeDefinition(
                                value.attributeDefinition,
                                it,
                                customFieldData.value?.toString() ?: ""
                            )
                        }
                    }
                }
            }
            // Every stored field of the task is copied into the attribute data, not just the
            // changed one.
            fieldAttributeData!!.set(key, value.value)
        }
        if (!isReadOnly) {
            // postSticky keeps the latest event for subscribers that register later.
            EventBus.getDefault().postSticky(FormModifiedEvent(featureDetail))
        }
    }

    // Path of the bundled button image with the given name
    fun String.url(): String {
        return "Images/Buttons.xcassets/$this.imageset/$this@3x.png"
    }

    private fun collapsedArrow() = ImageView(Image("chevron_closed".url())).apply {
        fitWidth = 20.0
        fitHeight = 20.0
        opacity = 30.0
    }

    private fun expandedArrow() = ImageView(Image("chevron_expanded".url())).apply {
        fitWidth = 20.0
        fitHeight = 20.0
        opacity = 30.0
    }

    /**
     * Each show method makes exactly one of the task's three buttons visible; keys with no
     * registered button are skipped.
     */
    private fun showStartButton(taskId: String) {
        if (taskProgressButtons[START + "_" + taskId] != null) {
            taskProgressButtons[START + "_" + taskId]?.isVisible = true
        }
        if (taskProgressButtons[STOP + "_" + taskId] != null) {
            taskProgressButtons[STOP + "_" + taskId]?.isVisible = false
        }
        if (taskProgressButtons[COMPLETED + "_" + taskId] != null) {
            taskProgressButtons[COMPLETED + "_" + taskId]?.isVisible = false
        }
    }

    private fun showStopButton(taskId: String) {
        if (taskProgressButtons[START + "_" + taskId] != null) {
            taskProgressButtons[START + "_" + taskId]?.isVisible = false
        }
        if (taskProgressButtons[STOP + "_" + taskId] != null) {
            taskProgressButtons[STOP + "_" + taskId]?.isVisible = true
        }
        if (taskProgressButtons[COMPLETED + "_" + taskId] != null) {
            taskProgressButtons[COMPLETED + "_" + taskId]?.isVisible = false
        }
    }

    private fun showCompletedButton(taskId: String) {
        if (taskProgressButtons[START + "_" + taskId] != null) {
            taskProgressButtons[START + "_" + taskId]?.isVisible = false
        }
        if (taskProgressButtons[STOP + "_" + taskId] != null) {
            taskProgressButtons[STOP + "_" + taskId]?.isVisible = false
        }
        if (taskProgressButtons[COMPLETED + "_" + taskId] != null) {
            taskProgressButtons[COMPLETED + "_" + taskId]?.isVisible = true
        }
    }

    private fun completedTasksCountLabel() = Label().apply {
        // Bound rather than set, so later count updates show up here.
        textProperty().bind(completedTaskCountProperty)
        style = "-fx-font-size: 17px;"
        padding = EdgeInsets.only(10.0, 5.0, 0.0, 0.0)
        setTextColor(Colors.neutralGray1)
    }

    private fun noTasksFoundLabel(container: VBox) {
        container.apply {
            // Centers the message in the otherwise empty container.
            isFillWidth = true
            alignment = Pos.CENTER
            val noTaskFoundLabel = Label().apply {
                text = getText(R.string.no_tasks_found)
                style = "-fx-font-size: 20px;-fx-font-weight: bold;"
                setTextColor(Colors.neutralGray1)
            }
            children.add(noTaskFoundLabel)
        }
    }

    private fun divider(): Separator = Separator(Orientation.HORIZONTAL).apply {
        // The near-zero height plus the background color draws a thin horizontal line between
        // rows.
        maxHeight = 0.001
        minHeight = 0.001
        setBackgroundColor(Colors.neutralGray)
    }

    companion object {
        // Expanded state of each task section, kept across page instances
        var expandedTasksMap: MutableMap<String, Boolean> = mutableMapOf()
    }
}
