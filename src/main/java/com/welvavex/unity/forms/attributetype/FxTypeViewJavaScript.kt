/*
 * Builds the form cell for a script-backed attribute: either a wrapped read-only label, or an
 * input paired with a button that runs the attribute's script. createReadonlyView picks the label
 * or delegates to createEditableView. createEditableView puts the input or label on the left of a
 * BorderPane and a spinner-plus-button HBox on the right. Typed text reaches customFieldData.value
 * through a 500 ms debounce that shares currentValue. isValueEnteredFromTextField is set by input
 * focus, cleared by the run button, and read back through canSetViewValue.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.jfoenix.controls.JFXSpinner
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setHidden
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.script.ScriptTriggerEvent
import com.welvavex.unity.script.json.ScriptData
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import java.util.regex.Pattern
import javafx.beans.value.ChangeListener
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextFormatter
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class FxTypeViewJavaScript : FxTypeView<TypeJavaScript>(TypeJavaScript()) {
    /**
     * Becomes true whenever an input gains focus and false when the run button is pressed;
     * canSetViewValue returns it unchanged.
     */
    private var isValueEnteredFromTextField = true

    override fun createReadonlyView(
        customFieldData: CustomFieldData?,
        featureDetail: FeatureDetail?
    ): Node {
        val item = formCellItem
        // A missing item or manager counts as read-only, so the label branch is the default.
        val isReadOnly = item?.manager?.isReadOnly ?: true

        val valueNode = if(isReadOnly) {
            FormCellUtils.makeFormCellWithContentNode(customFieldData, Label().apply {
                text = baseAbstractType.getDisplayString(
                    customFieldData?.attributeDefinition,
                    customFieldData?.value
                )
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                styleClass.add("form-cell-value")
                padding = EdgeInsets.only(8.0)
            }, true, featureDetail = featureDetail)
        } else {
            // create defaults to false without a manager; it is passed on to the
            // ScriptTriggerEvent posted by the run button.
            createEditableView(
                customFieldData,
                featureDetail?.featureInfo?.geometryType,
                featureDetail,
                formCellItem?.manager?.isCreate?:false
            )
        }
        return valueNode
    }



    override fun createEditableView(
        customFieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        featureDetail: FeatureDetail?,
        create: Boolean
    ): Node {
        // Throws NullPointerException on null data, which the read-only branch above tolerates.
        customFieldData!!

        // Matches whole texts of 0 to length characters: with length 5, "abcde" passes, but a
        // sixth keystroke gives a 6-character controlNewText, the match fails, the filter returns
        // null and the edit is dropped; with length 0 only empty text is accepted.
        val pattern =
            Pattern.compile("(.|\n){0," + customFieldData.attributeDefinition.length + "}", Pattern.MULTILINE)

        val formatter = TextFormatter<TextField> { change ->
            if (pattern.matcher(change.controlNewText).matches())
                change
            else
                null
        }

        val isReadOnly = formCellItem?.readonly?:true

        // The input is editable only when the definition has a parent and the cell is writable;
        // every other case shows a plain label.
        val leftView = if(customFieldData.attributeDefinition.parent!=null&&!isReadOnly){
            createEditableArea(customFieldData,formatter)}else{
            createReadOnlyLabel(customFieldData)
        }
        val borderPane = BorderPane()
        borderPane.left = leftView
        // The button is left out only when the definition has a parent and the cell is read-only,
        // so a definition without a parent gets a run button next to a read-only label.
        if(customFieldData.attributeDefinition.parent==null||(customFieldData.attributeDefinition.parent!=null&&!isReadOnly)){
            borderPane.right = createRunAndProgressView(customFieldData,leftView,create)

        }

        return FormCellUtils.makeFormCellWithContentNode(customFieldData, borderPane,false, create, featureDetail)
    }



    private fun createRunAndProgressView( customFieldData: CustomFieldData,leftView:Node?,create:Boolean): Node {

        val parent = HBox()
        val progressBar = JFXSpinner().apply {
            maxWidth = 36.0
            maxHeight = 36.0

        }
        val runButton = RaisedButton().apply {
            prefHeight = 36.0
            alignment = Pos.BASELINE_LEFT
            setTextColor(this, Colors.white)
            setBackgroundColor(this, Colors.blue[600])

            text = customFieldData.attributeDefinition.description
            setOnAction {
                // Shows the spinner, disables the button and marks the field as running before
                // posting, so a rebuilt view restores the same busy state.
                leftView?.requestFocus()
                progressBar.setHidden(false)
                this@apply.isDisable  = true
                customFieldData.isScriptRunning = true
                // Makes canSetViewValue return false until an input regains focus.
                isValueEnteredFromTextField=false

                // The event is posted from a Dispatchers.Default thread rather than the JavaFX
                // thread, and EventBus's default posting mode delivers it on that same thread.
                CoroutineScope(Dispatchers.Default).launch {
                    EventBus.getDefault().post(
                        ScriptTriggerEvent(
                            customFieldData.attributeDefinition,
                            ScriptData.Trigger.JavascriptAttribute,
                            create
                        )
                    )
                }
            }
        }
        HBox.setMargin(runButton, EdgeInsets.all(8.0))

        parent.children.addAll(progressBar, runButton)

        // The initial state comes from isScriptRunning at build time; the click handler never
        // re-enables the button, so it becomes usable again only when the view is rebuilt after
        // isScriptRunning is cleared.
        if(customFieldData.isScriptRunning){
            progressBar.setHidden(false)
            runButton.isDisable  = true
        }
        else{
            progressBar.setHidden(true)
            runButton.isDisable  = false
        }


        return parent
    }
    /**
     * The latest text seen by any debounce listener of this instance; each pending job compares
     * against it before writing.
     */
    var currentValue = ""
    private fun createReadOnlyLabel(customFieldData: CustomFieldData): Node{
        return  Label().apply {
            text = baseAbstractType.getDisplayString(
                customFieldData.attributeDefinition,
                customFieldData.value
            )
            alignment = Alignment.centerLeft
            maxWidth = Double.MAX_VALUE
            isWrapText = true
            styleClass.add("form-cell-value")
        }
    }
    private fun createEditableArea(customFieldData: CustomFieldData,formatter:TextFormatter<TextField>): Node{
        val node = if (baseAbstractType.isSingleLine(customFieldData.attributeDefinition)) {
            var updateJob: Job? = null
            // Debounced: the value is stored only if unchanged after 500 ms
            val textChangeListener = ChangeListener<String> { _, _, newString ->
                updateJob?.cancel()
                // Each change cancels the pending job and schedules a new one. For example, typing
                // "a" at 0 ms and "ab" at 200 ms cancels the first job, and "ab" is stored at
                // about 700 ms.
                currentValue = newString
                updateJob = CoroutineScope(Dispatchers.Default).launch {
                    delay(500)
                    if(newString == currentValue) {
                        // This write happens on a Dispatchers.Default thread, not on the JavaFX
                        // thread.
                        customFieldData.value = newString
                    }
                }
            }

            TextField().apply {
                addOnScreenKeyboardSupport(false)
                textFormatter = formatter

                textProperty().removeListener(textChangeListener)
                // The stored value is set before the listener is attached, so displaying it does
                // not schedule a write back into customFieldData.
                text = baseAbstractType.getDisplayString(
                    customFieldData.attributeDefinition,
                    customFieldData.value
                )
                alignment = Alignment.centerLeft
                maxWidth = Double.MAX_VALUE
                styleClass.add("form-cell-value")

                addOnScreenKeyboardSupport(false)
                textFormatter = formatter

                textProperty().addListener(textChangeListener)
                val property = focusedProperty()
                property.addListener { _, _, newValue ->
                    if (newValue) {
                        isValueEnteredFromTextField = true
                    }
                }

            }
        } else {
            var updateJob: Job? = null
            val textChangeListener = ChangeListener<String> { _, _, newString ->
                updateJob?.cancel()
                currentValue = newString
                updateJob = CoroutineScope(Dispatchers.Default).launch {
                    delay(500)
                    if(newString == currentValue){
                        customFieldData.value = newString
                    }
                }
            }
            // For multi-line attributes, a wrapping TextArea starts one row high and uses the same
            // length filter, debounce and focus flag as the single-line field.
            TextArea().apply {
                isWrapText = true
                addOnScreenKeyboardSupport(false)
                textFormatter = formatter

                textProperty().removeListener(textChangeListener)
                text = baseAbstractType.getDisplayString(
                    customFieldData.attributeDefinition,
                    customFieldData.value
                )
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                styleClass.add("form-cell-value")
                prefRowCount = 1

                textProperty().addListener ( textChangeListener)
                val property = focusedProperty()
                property.addListener { _, _, newValue ->
                    if (newValue) {
                        isValueEnteredFromTextField = true
                    }
                }
            }
        }
        return node
    }
    override fun setViewValue(node: Node, customFieldData: CustomFieldData?): Boolean {
        // getCellParentBorderPane locates the cell's BorderPane, and the superclass receives that
        // pane's center content. It falls back to the node itself when the pane or its center is
        // absent.
        val cellParent = getCellParentBorderPane(node)
        val cellContent = cellParent?.center
        return super.setViewValue(cellContent ?: node, customFieldData)
    }

    /**
     * Returns false after a script run has been started, until the user focuses an input again.
     */
    override fun canSetViewValue() = isValueEnteredFromTextField

}
