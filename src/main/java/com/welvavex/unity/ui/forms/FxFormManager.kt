/*
 * Connects the shared form logic to JavaFX screens, a scroll pane of workflow action buttons and
 * EventBus events. After a feature is created, postCreateFeatureDetail applies pending attachments
 * and initial values, stores the feature, refreshes the screen and runs any post-load script
 * before clearing the modified flag. Workflow action buttons are rebuilt on the UI thread and
 * shown only to the user the feature is assigned to. Selection dialogs report back through
 * EventBus posts. Attribute edits, finished scripts and matching modification events all end in
 * loadFeature, which refreshes the screen on the foreground.
 */
package com.welvavex.unity.ui.forms

import android.os.Bundle
import android.util.Log
import com.jfoenix.controls.JFXButton
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemUtil
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.BaseOverFlowTextItem
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.forms.events.FormModifiedEvent
import com.welvavex.unity.forms.events.FormSavedEvent
import com.welvavex.unity.forms.events.UserSelectedEvent
import com.welvavex.unity.json.formsummary.Summary
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.script.json.OnAttributeChangedScriptResult
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.WorkOrderTypeSelectedEvent
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.UserIdHelper
import com.welvavex.util.PopScreenStateEvent
import com.welvavex.util.arcgis.FxMapUtils
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Comparator
import java.util.Locale
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FxFormManager : FormManager<Screen>() {

    /**
     * Pane whose content is expected to be an HBox of action buttons; while it is null,
     * addActionsToUI only records the items.
     */
    private var actionsView: ScrollPane? = null
    private var featureId: Long = 0

    companion object {
        const val keyLaunchViewController = "KEY_LAUNCH_VIEW_CONTROLLER"

        /**
         * Held in the companion, so these lists are shared by every FxFormManager instance rather
         * than kept per form.
         */
        var formAttachments: List<PhotoAttachmentInfo> = ArrayList()
        var inspectionAttachments: List<PhotoAttachmentInfo> = ArrayList()
    }

    fun setActionsView(actionsView: ScrollPane?) {
        this.actionsView = actionsView
    }

    override fun showFormProgressAndScore(summary: Summary) {
        // Forwards only when the screen is an AssetDetailScreen and the summary asks for progress
        // or score; in every other case nothing is shown.
        if (screen is AssetDetailScreen && (summary.isShowProgress || summary.isShowScore)) {
            (screen as AssetDetailScreen).showFormProgressAndScore(summary)
        }
    }

    override fun finish() {
        // Pops only when an AssetDetailScreen is on top, so calling finish while another screen is
        // visible leaves the stack unchanged.
        if (Navigator.visibleScreen() is AssetDetailScreen)
            Navigator.pop()
    }

    override fun getCenter(geometry: MapGeometry?): MapGeometry? {
        return FxMapUtils.getCenter(geometry)
    }

    override fun postCreateFeatureDetail(featureDetail: FeatureDetail?, showUpdateAsCreate: Boolean) {
        setShowUpdateAsCreate(showUpdateAsCreate)

        // force addition of pending attachments & fields by marking the feature as modified
        extras?.let { extras ->
            extras.attachments?.let { attachments ->
                for (photoAttachment in attachments) {
                    // Each attachment is added and marked modified on its own, so three
                    // attachments call setModified three times with true.
                    featureDetail?.addAttachment(File(photoAttachment.filename))
                    setModified("*onAdd (attachment)", true)
                }
            }
            extras.initialValues?.let { initialValues ->
                for ((key, value) in initialValues) {
                    val field = featureDetail?.attributes?.get(key)
                    // Keys with no matching attribute are skipped by the null-safe lookup, and
                    // every value is cast to Serializable before it is set.
                    field?.setValue(value as Serializable, true)
                }
            }
        }

        // The feature must be stored before loadFeature runs and before postLoadScript is read on
        // the next lines, since both go through this.featureDetail.
        setFeatureDetail(featureDetail)
        loadFeature()

        val script = this.featureDetail.postLoadScript
        if (!script.isNullOrEmpty()) {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Running postLoad script: $script")
            }
            // The script result is handled on the foreground. The modified flag is cleared only
            // when extras exist and carry no attachments, so a form created with attachments stays
            // marked modified.
            runScript(script, false) { scriptResult ->
                // make sure we're in the foreground
                Platform.getInstance().foreground {
                    scriptResultCallback(scriptResult) {
                        if (extras != null && extras.attachments == null) {
                            setModified("*postCreateFeatureDetail-runScript", false)
                        }
                    }
                }
            }
        } else {
            // With no script, the flag is cleared unconditionally and the attachments are dropped
            // from extras, so a repeated call adds none of them again.
            setModified("*postCreateFeatureDetail", false)
            if (extras != null) {
                extras.attachments = null
            }
        }
    }

    override fun openTargetOrFinish(extras: Bundle?) {
        // Todo:: Launch screens on back
        var launchView : String ? = null
        extras?.let {
            // The target is read from the extras key. "Main" does nothing, "MainWithDraft" pops
            // back to AppScreen, and any other value or a missing key finishes the form.
            launchView = extras.getString(keyLaunchViewController)
        }
        launchView?.let {
            if (it == "Main") {

            } else if (it == "MainWithDraft") {
                LogUtils.i("FormManager.openTargetOrFinish Launch AppScreen With DraftItem - $launchView");
                Navigator.popTo(AppScreen::class.java) {
                    // Runs after popTo completes and acts only if the new top screen is an
                    // AppScreen, closing its search results.
                    Navigator.peek()?.screen.takeIf { it is AppScreen }?.let {
                        (it as AppScreen)?.dismissSearchResults()
                    }
                }
            } else {
                LogUtils.w("FormManager.openTargetOrFinish not implemented on iOS, just finishing...");
                finish()
            }
        } ?: run {
            LogUtils.w("FormManager.openTargetOrFinish not implemented on iOS, just finishing...");
            finish()
        }
    }

    override fun onConfirmGenericDialog(confirmEvent: DialogConfirmEvent<*>) {
        when (confirmEvent.tag) {
            "CONFIRM_DISCARD_INVALID_FEATURES" -> {
                // user has confirmed intent to discard invalid features
                Platform.getInstance().foreground(false) {
                    // Pops first and posts the confirmation again only after the pop finishes, so
                    // listeners receive it once the form screen is gone.
                    Navigator.pop {
                        EventBus.getDefault().post(confirmEvent)
                    }
                }
            }
            "DIALOG_FEATURE_GONE_ALERT" -> {
                // A feature that no longer exists sends a pop-state event flagged for the root,
                // clearing the stack back to the start.
                EventBus.getDefault().post(PopScreenStateEvent("Feature Gone Popping to Root").setRoot(true))
            }
            else -> {
                super.onConfirmGenericDialog(confirmEvent)
            }
        }
    }

    @Subscribe
    fun onWorkOrderTypeSelectedEvent(event: WorkOrderTypeSelectedEvent?) {
        Platform.getInstance().foreground(false) {
            // Pops the picker screen first. A nested foreground pass then either hands the chosen
            // items to MapManager, with a type id defaulting to 0, or posts the event again when
            // it carries no feature items.
            Navigator.pop()
            // handle the selection in a later foreground pass, after the pop
            Platform.getInstance().foreground(false) {
                if(event?.featureListItems != null && event.featureListItems.isNotEmpty()) {
                    MapManager.workOrderTypeSelected(event?.workOrderTypeId ?: 0, event?.featureListItems)
                } else {
                    EventBus.getDefault().post(event)
                }
            }
        }
    }

    override fun updateFeatureFromUi() {
        screen?.let {
        }
    }

    override fun addActionsToUI(overFlowTextItemList: List<BaseOverFlowTextItem>?, featureId: Long) {
        // The items and feature id are recorded even when there is no actions view to draw into.
        workFlowItems  = overFlowTextItemList
        this.featureId = featureId

        actionsView?.let {
            FxPlatform.getInstance().foreground {
              // If the content is not an HBox, no buttons are added, but the pane's visibility is
              // still set below.
              val actionsBox = it.content as? HBox
                actionsBox?.children?.clear()

                val  assignedToUserId = UserIdHelper.getAssignedToUserId(featureDetail)
                val actionsList = workFlowItems
                val currentUserId = State.getInstance().getCurrentUserId()

                // if the user is not the assigned to user, do not create the buttons
                if (actionsList == null || actionsList.size == 0 ||
                    assignedToUserId == null || currentUserId != assignedToUserId) {

                    // The pane is hidden when there are no items, no assignee, or the current user
                    // differs from the assignee; for example, assignee 42 and current user 7 hides
                    // it.
                    it.isVisible = false
                    return@foreground
                }

                it.isVisible = true
                for (item in actionsList) {
                    val actionButton = makeActionButton(item.text.toUpperCase(Locale.getDefault()))
                    actionButton.setOnAction {
                        // Actions that create related work go through the template picker flow;
                        // all other actions are handed to onActionClick.
                        if (CommonUtil.isCreateRelatedWorkActivityAction(item.action)) {
                            // Looks up the domain item for this feature to build the single asset
                            // list item that the new activity is created from.
                            val domainItem = DomainItem.findById(featureDetail.id)
                            val assetListItem = BaseFormHelper.getAssetListItem(domainItem, State.getInstance().currentModuleId)

                            // show template picker
                            CommonUtil.createActivityByAssetWorkorderType(item.action,
                                    null,
                                    listOf(assetListItem),
                                    { mPickListItems ->

                                        FxPlatform.getInstance().foreground(true) {
                                            // Shows the shared picker on the foreground, filled
                                            // with the offered templates and using the
                                            // filtered-template page.
                                            val templatePickerDialog = TemplatePickerDialog.instance
                                            templatePickerDialog.reloadData(mPickListItems as MutableList<PickListItem<Long>>,
                                                    AssetTemplatePage.FILTERED_TEMPLATE)
                                            templatePickerDialog.show()
                                        }
                                    },
                                    {

                                        // The callback receives a pair: the chosen work order type
                                        // id, then the selected features.
                                        val workOrderTypeId = it.first
                                        val selectedFeatures = it.second as List<FeatureListItem>?
                                        // To Create WorkOrder form
                                        val extras = DomainItemUtil.submitRelatedActivityChildDomainItems(selectedFeatures,
                                                workOrderTypeId, domainItemId)
                                        // A null result from the submit call opens no form.
                                        // Otherwise a new create-mode manager for the chosen type
                                        // is pushed inside its own AssetDetailScreen.
                                        extras?.let {
                                            val formManager = FxFormManager()
                                            formManager.setDomainItemTypeId(workOrderTypeId)
                                            formManager.isCreate = true
                                            formManager.extras = extras
                                            val assetDetailScreen = AssetDetailScreen(formManager)
                                            Navigator.push(assetDetailScreen)
                                        }
                                    });
                        } else {
                            onActionClick(item.action)
                        }
                    }
                    actionsBox?.children?.add(actionButton)
                }
            }
        }
    }

    override fun reloadFeature() {
        // Workflow menu items are reloaded after the base reload, and only while a feature is
        // loaded.
        super.reloadFeature()
        if (featureDetail != null) {
            loadWorkflowMenuItems()
        }
    }

    private fun makeActionButton(title: String): JFXButton {
        val button = JFXButton()
        // Produces an upper-cased label with the "action-button" style class and 5 vertical and 10
        // horizontal padding.
        button.text = title.toUpperCase(Locale.getDefault())
        button.styleClass.add("action-button")
        button.padding = EdgeInsets.symmetric(vertical = 5.0, horizontal = 10.0)
        return button
    }

    override fun loadFeature() {
        // make sure our screen actually gets refreshed since the data might be the same
        Platform.getInstance().foreground {
            screen.onRefresh()
        }
    }

    override fun setGeometryAttribute(attributeDefinition: AttributeDefinition,
                                      positionMetaData: BasePositionMetaData?,
                                      mapGeometry: MapGeometry?): CustomFieldData {
        // Geometry-type fields store the geometry as a JSON string; all other field types store
        // position metadata.
        val attribute = if (attributeDefinition.fieldType === FieldType.FieldTypeGeometry) {
            var geometryStr: String? = mapGeometry?.formatJsonGeometry()

            // GPS case: metadata present but no map geometry stores an empty string. When both are
            // null, the stored value is null.
            if (positionMetaData != null && mapGeometry == null) {
                // gps
                geometryStr = ""
            }

            CustomFieldData(attributeDefinition, geometryStr)
        } else {
            // Prefers the supplied metadata, otherwise wraps the map geometry, otherwise null.
            val metaData = positionMetaData ?: mapGeometry?.let {
                BasePositionMetaData(mapGeometry)
            }
            CustomFieldData(attributeDefinition, metaData)
        }

        // GPS fields are updated only for geometry-type fields, and the supplied metadata takes
        // priority over the map geometry.
        if (attributeDefinition.fieldType === FieldType.FieldTypeGeometry) {
            if (positionMetaData != null) {
                setGpsFields(positionMetaData)
            } else {
                setGpsFields(mapGeometry)
            }
        }

        // The attribute is stored on the feature and the form is marked modified under the field's
        // column name.
        featureDetail.setAttribute(attribute)
        setModified(attributeDefinition.columnName, true)
        return attribute
    }

    override fun showAssignUserForm(assignableUsers: Set<UserData>?,
                                    currentAssignedUser: UserData?,
                                    currentAppUser: UserData?) {

        // A null set becomes an empty list. Users are then sorted by display name so the dialog
        // lists them in that order.
        val sortedUsers = assignableUsers?.toMutableList() ?: mutableListOf()
        sortedUsers.sortWith (Comparator.comparing { obj: UserData -> obj.displayName })

        val dialog = SelectUserDialog(SelectUserDialog.SelectType.Normal
                , Platform.getInstance().getString(R.string.assign_action_to_a_user)
                , sortedUsers,
        {
            // The chosen user is not applied here; it is posted as a UserSelectedEvent for a
            // subscriber to handle.
            EventBus.getDefault().post(UserSelectedEvent(it))
        })

        dialog.show()
    }

    override fun hideScriptProgress(result: OnAttributeChangedScriptResult) {
        // Results marked "callback" leave the progress state untouched. Otherwise, when an
        // attribute is present, the running marker and the field's script flag are cleared, and
        // the form is reloaded.
        if (result.result != "callback") {
            if (result.attribute != null) {
                scriptRunningAttribute = null
                result.attribute.let {
                    // reload feature to update ui (progress and value will be updated)
                    val field = getFeatureDetail().attributes.get(it.columnName)
                    if (field != null) {
                        field.isScriptRunning = false
                    }
                    loadFeature()
                }
            }
        }
    }

    override fun onFormModifiedEvent(event: FormModifiedEvent) {
        super.onFormModifiedEvent(event)

        // Save events cause no reload here. Other events reload only when they concern this
        // feature and are newer than the last refresh.
        if (!(event is FormSavedEvent)) {
            if (event.isSameId(featureDetail) && event.isModifiedSince(lastRefreshNanos)) {
                loadFeature()
            }
        }
    }
}
