/*
 * Provides a process-wide UI helper whose static methods reach a single subclass instance,
 * registered through setInstance, to show dialogs, toasts and progress; setInstance must therefore
 * run before any static method that calls getInstance().show. Dialog button results are turned
 * into EventBus events carrying the dialog's tag, argument and extras, so listeners tell dialogs
 * apart by the tag constants declared here. Vehicle crew handling is chained:
 * formCanBeCreatedOrEdited blocks work when a crew form is configured but not saved, and the crew
 * toast offers an action that reopens that form. The remaining methods build display strings for
 * map errors, storage space, artifacts and sync status from string resources.
 */
package com.welvavex.unity.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.welvavex.common.Platform;
import com.welvavex.common.ToastAction;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.FormAttributeData;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.AttachmentConfig;
import com.welvavex.unity.map.EsriErrorStatus;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.script.json.scriptchain.Prompt;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseUiUtils {

    public static final String DIALOG_TAG_TEXT_INPUT = "DIALOG_TAG_TEXT_INPUT";
    public static final String DIALOG_TAG_VEHICLE_NOT_SETUP = "DIALOG_TAG_VEHICLE_NOT_SETUP";
    public static final String DIALOG_TAG_ATTACHMENT_ERROR = "DIALOG_TAG_ATTACHMENT_ERROR";
    public static final String DIALOG_TAG_RETRY_SITE_CREATION = "DIALOG_TAG_RETRY_SITE_CREATION";
    public static final String DIALOG_TAG_CLOSE_FORM_IF_SITE_EXISTS = "DIALOG_TAG_CLOSE_FORM_IF_SITE_EXISTS";
    public static final String DIALOG_TAG_RETRY_ASSIGN_RTU = "DIALOG_TAG_RETRY_ASSIGN_RTU";
    public static final String DIALOG_TAG_RETRY_SITE_UNINSTALL_RTU = "DIALOG_TAG_RETRY_SITE_UNINSTALL_RTU";
    public static final String DIALOG_ARGS_INSTALL_RTU = "DIALOG_ARGS_INSTALL_RTU";
    public static final String DIALOG_ARGS_TELOG_SYNC_RECOMMENDED = "DIALOG_ARGS_TELOG_SYNC_RECOMMENDED";
    public static final String DIALOG_TAG_TRIGGER_SYNC = "DIALOG_TAG_TRIGGER_SYNC";
    public static final String DIALOG_TAG_CITYWORKS_CREATE_WO_TYPE = "DIALOG_TAG_CITYWORKS_CREATE_WO_TYPE";

    /**
     * Shared subclass instance used by every static helper here; it stays null until setInstance
     * is called.
     */
    protected static BaseUiUtils instance;

    public static BaseUiUtils getInstance() {
        return instance;
    }

    public static void setInstance(BaseUiUtils instance) {
        BaseUiUtils.instance = instance;
    }

    /**
     * Implemented by subclasses to actually display a dialog built from the given arguments.
     */
    public abstract void show(DialogArgs dialogArgs);

    protected void onSubmit(boolean eventAllowed, String tag){
        onSubmit(eventAllowed, tag, null, null);
    }
    /**
     * Posts a confirm event only when eventAllowed is true; the event constructor takes tag, arg
     * and extras in that order, unlike this method's parameter order.
     */
    protected void onSubmit(boolean eventAllowed, String tag, Bundle extras, Object arg){
        if (eventAllowed) {
            EventBus.getDefault().post(new DialogConfirmEvent(tag, arg, extras));
        }
    }

    /**
     * Unlike onSubmit and onCancel, the neutral button always posts its event, with tag, argument
     * and extras taken from the dialog arguments.
     */
    protected void onMiddle(DialogArgs args){
        EventBus.getDefault().post(new DialogNeutralEvent(args.getTag(), args.getArg(), args.getExtras()));
    }

    protected void onCancel(boolean eventAllowed, DialogArgs args){
        if(eventAllowed) {
            EventBus.getDefault().post(new DialogCancelEvent(args.getTag(), args.getArg(), args.getExtras()));
        }
    }

    /**
     * A null status is treated as UNKNOWN with no detail, so it yields a UiMessage with null title
     * and message. A title and message are set only for a non-transient error with a detail
     * message. The format is then picked by which fields are present, e.g. service "Water" with an
     * empty layer name and layer id 3 gives er_map_layer with ("Water", 3, detail); with no
     * service name er_map is used.
     */
    public static UiMessage getUiMessage(EsriErrorStatus esriStatus) {
        String message = null;
        String title = null;
        String esriDetailMessage = esriStatus == null ? null : esriStatus.getEsriDetailMessage();
        String mapServiceName = esriStatus == null ? null : esriStatus.getMapServiceName();
        String layerName = esriStatus == null ? null : esriStatus.getLayerName();
        int layerId = esriStatus == null ? -1 : esriStatus.getLayerId();
        WebServiceException.ErrorStatus errorStatus = esriStatus == null ? WebServiceException.ErrorStatus.UNKNOWN : esriStatus.getStatus();
        if (WebServiceException.ErrorStatus.ERROR_TRANSIENT != errorStatus && !TextUtils.isEmpty(esriDetailMessage)) {
            title = Platform.getInstance().getString(R.string.er_map_title);
            if(!TextUtils.isEmpty(mapServiceName) && !TextUtils.isEmpty(layerName)){
                message = Platform.getInstance().getString(R.string.er_map_feature, mapServiceName, layerName, esriDetailMessage);
            }else if(!TextUtils.isEmpty(mapServiceName) && layerId != -1){
                message = Platform.getInstance().getString(R.string.er_map_layer, mapServiceName, layerId, esriDetailMessage);
            }else{
                message = Platform.getInstance().getString(R.string.er_map, esriDetailMessage);
            }
        }
        return new UiMessage(title, message);
    }

    public static Tuple<String, String, Boolean> getTitleAndMessage(String tag, String errorStatusMessage, WebServiceException.ErrorStatus errorStatus, boolean isRetriable){
        return DialogArgs.getTitleAndMessage(tag, errorStatusMessage, errorStatus, isRetriable);
    }

    /**
     * Restore the notifications for the artifacts set to 'Available'
     */
    public static void restoreArtifactNotifications() {
        // All artifacts are reset to Available first, so the check below sees the restored
        // statuses before deciding whether to show the notice.
        Artifact.updateAllArtifactsStatus(Artifact.Status.Available);
        if (ArtifactDataManager.isArtifactAvailableForDownload()) {
            showUpdateNotices();
        }
    }

    /**
     * Show details about the artifacts which are set to "Available".
     */
    public static void showUpdateNotices() {
        String message = ArtifactDataManager.getAvailableArtifactsInfo();
        DialogArgs<Prompt> dialogArgs = new DialogArgs<Prompt>();
        dialogArgs.setMessage(message);
        dialogArgs.setShowOkButton(true);
        dialogArgs.setCancelable(true);
        dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.download_artifacts));
        dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.cancel));
        // Listeners identify confirm or cancel events from this notice by this literal tag, which
        // has no constant.
        dialogArgs.setTag("ArtifactsAvailableDialog");
        BaseUiUtils.getInstance().show(dialogArgs);

    }

    /**
     * Prepare and show a toast with the current vehicle crew information, or a default prompt
     * when no vehicle crew form exists yet.
     */
    public static void prepareToastForVehicleCrewFormUpdate() {
        if (ConfigData.isVehicleCrewFormAvailable()) {
            FormData formData = FormData.findByFormType("VehicleCrew");
            FormDefinitionData formDefinitionData = ConfigData.queryVehicleCrewFormDefinition();
            // Copies the definitions into a new list so that removing entries below changes only
            // the copy.
            List<AttributeDefinition> displayAttrDefList = new ArrayList<AttributeDefinition>(ConfigData.getAttributeDefinitions(formDefinitionData.getId()));
            Iterator<AttributeDefinition> itr = displayAttrDefList.iterator();
            while (itr.hasNext()) {
                AttributeDefinition attrDef = itr.next();
                // Keeps only attributes that are visible, top-level (no parent) and assigned a
                // display group; the first two survivors are shown in the toast.
                if (!attrDef.isVisibility() || attrDef.getParent() != null || attrDef.getAttributeDisplayGroup() == null) {
                    itr.remove();
                }
            }
            // Requires at least one attribute to survive the filter, since the first entry is read
            // without a size check.
            final AttributeDefinition attrDef1 = displayAttrDefList.get(0);
            ToastAction toastAction = new ToastAction() {
                @Override
                public void toastActionPressed() {
                    // Pressing the toast action opens the vehicle crew edit screen through the
                    // shared instance.
                    BaseUiUtils.getInstance().showVehicleCrewForm();
                }
            };
            toastAction.setActionTitle(Platform.getInstance().getString(R.string.update_toast_button));
            if (formData != null) {
                // Loads the stored attribute values of the existing crew form and converts them
                // into field data keyed by column name.
                Map<String, String> formAttrMap = FormAttributeData.findFormAttributeValues(formData.getFormDefinitionId(),
                        formData.getId(), BaseDomainItem.Status.COMPLETE);
                Map<String, CustomFieldData> formAttributesMap = BaseFormHelper.getAttributesMapFromJsonValues(formDefinitionData, formAttrMap);
                // Only a COMPLETE crew form produces a toast; an existing form in any other status
                // shows nothing.
                if (formData.getStatus() == BaseDomainItem.Status.COMPLETE) {
                    StringBuilder toastStr = new StringBuilder();
                    toastStr.append(getToastStringForVehicleCrewUpdate(attrDef1, formAttributesMap));

                    // check if there is second attribute that has to be shown in the toast
                    if (displayAttrDefList.size() >= 2) {
                        // Two attribute strings are joined with " , ", and a second one is added
                        // only when at least two attributes passed the filter.
                        toastStr.append(" , ");
                        AttributeDefinition attrDef2 = displayAttrDefList.get(1);
                        toastStr.append(getToastStringForVehicleCrewUpdate(attrDef2, formAttributesMap));
                    }
                    // Double quotes are stripped from the whole text before it is shown as a long
                    // toast with the update action.
                    Platform.getInstance().showToast(toastStr.toString().replace("\"", ""), Toast.LENGTH_LONG, toastAction, true);
                }
            } else {
                // When no crew form exists yet, the toast names the form definition and still
                // offers the action to fill it in.
                StringBuilder toastStr = new StringBuilder();
                toastStr.append(Platform.getInstance().getString(R.string.default_toast_template, formDefinitionData.getName()));
                Platform.getInstance().showToast(toastStr.toString().replace("\"", ""), Toast.LENGTH_LONG, toastAction, true);
            }
        }
    }

    private static String getToastStringForVehicleCrewUpdate(AttributeDefinition attrDef, Map<String, CustomFieldData> formAttributesMap) {
        // The map must contain an entry for the attribute's column name, because getValue is
        // called on the lookup result directly.
        Serializable attrValue = formAttributesMap.get(attrDef.getColumnName()).getValue();
        String attrValueString = attrDef.getBaseAbstractType().getDisplayString(attrDef, attrValue);
        return Platform.getInstance().getString(R.string.toast_template, attrDef.getAliasName(), attrValueString);
    }

    /**
     * The job type is used only in the warning dialog text. The method returns false and shows
     * that dialog when a crew form is configured but none is stored; otherwise it returns true.
     */
    public static boolean formCanBeCreatedOrEdited(String jobtype) {
        // if a vehicle crew form is configured, a vehicle crew form has to exist in the
        // db to create a new form or edit an existing form
        if (ConfigData.isVehicleCrewFormAvailable()) {
            FormData formData = FormData.findByFormType("VehicleCrew");
            if (formData == null) {
                // inform the user to complete the vehicle crew form first
                BaseUiUtils.showNoVehicleCrewSetupDialog(jobtype);
                return false;
            }
        }
        return true;
    }

    /**
     * @return information about Storage and WiFi
     */
    public String createSummaryInfo() {
        // The SD card line is added only when external memory is reported available, so the text
        // has one or two storage lines before the WiFi message.
        boolean hasSDCardEnabled = Platform.getInstance().isExternalMemoryAvailable();
        StringBuilder sb = new StringBuilder();
        if (hasSDCardEnabled) {
            sb.append(getAvailableStorageText(State.StorageType.SD_CARD)).append("\n");
        }
        sb.append(getAvailableStorageText(State.StorageType.INTERNAL_PRIVATE)).append("\n\n");
        sb.append(Platform.getInstance().getString(R.string.artifact_list_wifi_message));
        return sb.toString();
    }

    public String getAvailableStorageText(State.StorageType storageType) {
        File storageDir = State.getInstance().getStorageDir(storageType);
        long remainingSpaceBytes = FileUtils.getInstance().getRemainingSpaceBytes(storageDir);

        String remainingSpaceText;
        // A remaining size of zero or less is shown as unknown rather than as a formatted size.
        if (remainingSpaceBytes <= 0) {
            remainingSpaceText = Platform.getInstance().getString(R.string.artifact_list_folder_space_unknown);

        } else {
            remainingSpaceText = FileUtils.getInstance().getSizeDisplayText(remainingSpaceBytes);
        }
        // Each storage type carries its own label resource, which is inserted alongside the space
        // text.
        String sdCardString = Platform.getInstance().getString(storageType.resourceString);
        return Platform.getInstance().getString(R.string.artifact_list_storage_message, sdCardString, remainingSpaceText);
    }

    public void showVehicleCrewForm() {
        FormDefinitionData formDefinitionData = ConfigData.queryVehicleCrewFormDefinition();
        if (formDefinitionData != null) {
            // Opens the crew form edit screen under the fixed vehicle-form work order id, and does
            // nothing when no crew form definition is configured.
            BaseFormHelper.getInstance().launchEditFormScreen(DomainItem.VEHICLE_FORM_WORKORDER_ID, formDefinitionData, true, true, null, null);
        }
    }

    private static void showNoVehicleCrewSetupDialog(String jobType) {
        // The definition is read without a null check; the caller shown here reaches this only
        // after isVehicleCrewFormAvailable returned true.
        FormDefinitionData formDefinitionData = ConfigData.queryVehicleCrewFormDefinition();

        String title = Platform.getInstance().getString(R.string.vehicle_crew_setup_text, formDefinitionData.getName());
        String message;
        // A null job type selects the generic warning, which mentions only the form name.
        if (jobType == null) {
            message = Platform.getInstance().getString(R.string.vehicle_crew_setup_warning_generic, formDefinitionData.getName());
        } else {
            message = Platform.getInstance().getString(R.string.vehicle_crew_setup_warning, jobType, formDefinitionData.getName());
        }

        DialogArgs<Prompt> dialogArgs = new DialogArgs<Prompt>();
        dialogArgs.setMessage(message);
        dialogArgs.setTitle(title);
        dialogArgs.setShowOkButton(true);
        dialogArgs.setCancelable(true);
        dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.ok));
        dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.cancel));
        // POSITIVE is the default action, so the OK button is the preferred choice.
        dialogArgs.setDefaultButtonAction(DialogArgs.ButtonAction.POSITIVE);
        // Confirm or cancel events from this dialog carry this tag so listeners can react to the
        // missing crew setup.
        dialogArgs.setTag(DIALOG_TAG_VEHICLE_NOT_SETUP);
        BaseUiUtils.getInstance().show(dialogArgs);
    }



    public abstract void onTaskProgress(Task.TaskProgress progress);

    public abstract void dismissProgress();

    /**
     * The maximum size is formatted into the warning message resource as a float.
     */
    public DialogArgs getWarningDialogForAttachmentsSize(float maxSize) {
        return new DialogArgs(Platform.getInstance().getString(R.string.maxSizeWarningTitle),
                Platform.getInstance().getString(R.string.maxSizeWarningMessage, maxSize));
    }

    public DialogArgs getWarningDialogForAttachmentsNumber() {
        return new DialogArgs("Error", Platform.getInstance().getString(R.string.maxNumberWarning));
    }

    public DialogArgs getWarningDialogForNoNetworkConnection() {
        return new DialogArgs(Platform.getInstance().getString(R.string.er_no_network_connection_title),
                Platform.getInstance().getString(R.string.er_attachment_not_downloaded_no_network));
    }

    public DialogArgs getWarningDialogForNoNetworkConnectionTelogServices() {
        return new DialogArgs(Platform.getInstance().getString(R.string.er_no_network_connection_title),
                Platform.getInstance().getString(R.string.er_attachment_not_downloaded_no_network_telog_services));
    }

    public void showVideoAttachmentWarningAndDismissPicker() {
        DialogArgs dialog = new DialogArgs("Warning", Platform.getInstance().getString(R.string.videoDataWarning));
        // The dialog is flagged to finish on dismiss before it is passed to the subclass show
        // implementation.
        dialog.setFinishOnDismiss(true);
        show(dialog);


    }

    public abstract AttachmentConfig _getEmbeddedAttachmentConfig();

    public void updateOrShowProgress(String messageKey, int percentageComplete, boolean isShow) {
        // Wraps the key and percentage in a TaskProgress whose message is the same key, and passes
        // false for the accessibility flag.
        updateOrShowProgress(messageKey, new Task.TaskProgress(messageKey, percentageComplete), isShow, false);
    }

    public abstract void updateOrShowProgress(String title, Task.TaskProgress progress, boolean isShow, boolean isAccessibilityForStickyEventsApplicable);

    public String getTitleForAddScreen(AttributeDefinition attributeDefinition){
        String title;
        if(attributeDefinition.isOldChildRelationshipModel()){
            title = Platform.getInstance().getString(R.string.child_domain_item_select_old_model);
        }else {
            String childType = attributeDefinition.getAliasName();
            title = Platform.getInstance().getString(R.string.child_domain_item_select, childType);
        }
        return title;
    }

    /**
     * @return text indicating when the last successful sync took place
     */
    public String getSyncStatusText(){
        // The last sync date is looked up for the current user only; a null date is shown with the
        // "never" text instead of a formatted date and time.
        Date lastSuccessfulSyncDate = WorkData.queryLastSyncDate(State.getInstance().getCurrentUserId());
        String lastSuccessfulSyncDateString;
        if (lastSuccessfulSyncDate == null) {
            lastSuccessfulSyncDateString = Platform.getInstance().getString(R.string.pr_last_sync_never);
        } else{
            lastSuccessfulSyncDateString= BaseDateUtils.getInstance().formatDateAndTime(lastSuccessfulSyncDate);
        }
        return Platform.getInstance().getString(R.string.status_updated, lastSuccessfulSyncDateString);
    }

}
