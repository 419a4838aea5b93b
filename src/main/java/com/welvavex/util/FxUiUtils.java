/*
 * JavaFX-side dialog, progress, sync and form-navigation helpers built on BaseUiUtils. show turns
 * a DialogArgs into a modal JFXAlert on the foreground thread and routes button clicks to
 * onSubmit, onMiddle or onCancel. The progress methods drive the single ProgressView, also on the
 * foreground thread. showFeatureDetailScreen loads a feature detail on a background thread and
 * then hands off to showFormScreen, which chooses how to push an AssetDetailScreen. The static
 * isArtifactDialogVisible flag is shared by every call to show, so that only one artifacts dialog
 * is open at a time.
 */
package com.welvavex.util;

import android.os.Bundle;

import com.google.common.collect.LinkedHashMultimap;
import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.welvavex.common.FxPlatform;
import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.experimental.framework.widgets.EdgeInsets;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.json.config.AttachmentConfig;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.ui.ArtifactDataManager;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.Navigator;
import com.welvavex.unity.ui.ShowDetailFeatureEvent;
import com.welvavex.unity.ui.artifactdownload.ArtifactDownloadScreen;
import com.welvavex.unity.ui.forms.AssetDetailScreen;
import com.welvavex.unity.ui.forms.FxFormManager;
import com.welvavex.unity.ui.login.StageController;
import com.welvavex.unity.ui.utils.FxGenericListDialog;
import com.welvavex.unity.ui.utils.OnScreenKeyboardKt;
import com.welvavex.unity.ws.SyncInProgressException;
import com.welvavex.unity.ws.SyncManager;
import com.welvavex.unity.ws.SyncServiceKt;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.arcgis.FxMapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.Region;
import javafx.stage.Modality;

public class FxUiUtils extends BaseUiUtils {
    /**
     * Set just before an "ArtifactsAvailableDialog" alert is shown and cleared when any alert
     * shown by show closes; while it is set, further requests with that tag are dropped.
     */
    private static boolean isArtifactDialogVisible = false;
    /**
     * Used only to parse numeric text input. Parsing accepts digits with an optional decimal
     * separator, with symbols from the default locale; the single fraction digit in the pattern
     * only affects formatting.
     */
    private final DecimalFormat format = new DecimalFormat("#.0");

    /**
     * Prepares the radio-group instance of FxGenericListDialog each time this utility is
     * constructed.
     */
    public FxUiUtils() {
        FxGenericListDialog.Companion.createRadioGroupInstance();
    }

    /**
     * Casts the instance shared through BaseUiUtils, so this only works once an FxUiUtils has been
     * installed there; a different subclass there causes a ClassCastException.
     */
    public static FxUiUtils getInstance() {
        return (FxUiUtils) BaseUiUtils.instance;
    }

    @Override
    public void show(DialogArgs dialogArgs) {
        // The tag must be non-null, because equals is called on it directly.
        if(dialogArgs.getTag().equals("ArtifactsAvailableDialog") && isArtifactDialogVisible) {
            return;
        }

        LogUtils.i("Showing domainItemTypeTitle: " + dialogArgs.getTitle() + " message: " + dialogArgs.getMessage());
        // Button texts are resolved on the calling thread; a null text means that button is not
        // created.
        String okText = null;
        if(dialogArgs.isShowOkButton()) {
            if(TextUtils.isEmpty(dialogArgs.getOkButtonText())) {
                okText = Platform.getInstance().getString(R.string.ok);
            } else {
                okText = dialogArgs.getOkButtonText();
            }
        }
        String cancelText = null;
        if(dialogArgs.isCancelable()) {
            if(TextUtils.isEmpty(dialogArgs.getCancelButtonText())) {
                cancelText = Platform.getInstance().getString(R.string.cancel);
            } else {
                cancelText = dialogArgs.getCancelButtonText();
            }
        }
        final String finalOkText = okText, finalCancelText = cancelText;
        // Node creation and the blocking showAndWait both run inside this lambda, after all
        // arguments have been captured as final values.
        Platform.getInstance().foreground(true, () -> {
            JFXAlert alert = StageController.getInstance().createAlert();
            alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);

            JFXDialogLayout layout = new JFXDialogLayout();
            JFXButton alertPositiveAction = null;
            JFXButton neutralAction = null;
            JFXButton cancelAction = null;
            TextField textField = null;
            // A masked password field is used when the input is secure, and a plain field
            // otherwise; both support the on-screen keyboard.
            if(dialogArgs.isHasTextInput()) {
                if(dialogArgs.isTextInputSecure()) {
                    textField = new JFXPasswordField();
                } else {
                    textField = new JFXTextField();
                }

                // The field is padded only when a message is shown above it.
                if(!TextUtils.isEmpty(dialogArgs.getMessage())) {
                    textField.setPadding(EdgeInsets.Companion.only(0d, 40d, 0d, 10d));
                }

                OnScreenKeyboardKt.addOnScreenKeyboardSupport(textField, true);

                // The default value becomes prompt text only, not content, so getText stays empty
                // unless the user types.
                if (!TextUtils.isEmpty(dialogArgs.getTextInputDefaultValue())) {
                    textField.setPromptText(dialogArgs.getTextInputDefaultValue());
                }

                if ( dialogArgs.isTextInputNumeric()){
                    // Format allows for decimals, periods and empty value
                    TextFormatter<String> formatter = new TextFormatter<String>((TextFormatter.Change c) -> {
                        // An empty result is accepted, so the user can clear the field.
                        if ( c.getControlNewText().isEmpty() ) {
                            return c;
                        }
                        ParsePosition parsePosition = new ParsePosition( 0 );
                        Object object = format.parse( c.getControlNewText(), parsePosition );
                        // Rejects the edit when parsing fails or stops before the end of the text.
                        // For example, "12a" parses only up to index 2, which is less than its
                        // length of 3, so returning null vetoes the keystroke and the field keeps
                        // its old text.
                        if ( object == null || parsePosition.getIndex() < c.getControlNewText().length() ) {
                            return null;
                        } else {
                            return c;
                        }
                    });
                    textField.setTextFormatter( formatter );
                }
            }

            if(dialogArgs.isShowOkButton()) {
                alertPositiveAction = new JFXButton(finalOkText);
                JFXButton finalAlertPositiveAction = alertPositiveAction;
                final TextField finalTextField = textField;
                alertPositiveAction.setOnAction(event -> {
                    // The clicked button is disabled before the alert hides, so clicks during the
                    // closing animation do nothing.
                    TextField tf = finalTextField;
                    ((JFXButton) event.getSource()).setDisable(true);
                    alert.hideWithAnimation();

                    // The caller's extras are reused, or a new Bundle is used when there are none.
                    // The typed text is added under "DIALOG_TAG_TEXT_INPUT" only when the dialog
                    // has a text field.
                    Bundle extras = dialogArgs.getExtras();
                    if(extras==null) {
                        extras = new Bundle();
                    }
                    if(tf != null) {
                        extras.putString("DIALOG_TAG_TEXT_INPUT", tf.getText());
                    }
                    onSubmit(true, dialogArgs.getTag(), extras, dialogArgs.getArg());
                    if(dialogArgs.isFinishOnDismiss()){
                        alert.hideWithAnimation();
                    }
                });
                // For required input, OK starts enabled only when a default value exists. After
                // that, each text change enables it exactly when the field is non-empty.
                if(!dialogArgs.isTextInputOptional() && textField != null) {
                    finalAlertPositiveAction.setDisable(TextUtils.isEmpty(dialogArgs.getTextInputDefaultValue()));
                    textField.textProperty().addListener(new ChangeListener<String>(){
                        public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                            finalAlertPositiveAction.setDisable(newValue.isEmpty());
                        }
                    });
                }
            }
            // The middle button exists only when it has non-empty text; it hides the alert and
            // then reports through onMiddle.
            if (!TextUtils.isEmpty(dialogArgs.getMiddleButtonText())) {
                neutralAction = new JFXButton(dialogArgs.getMiddleButtonText());
                neutralAction.setOnAction(event -> {
                    ((JFXButton) event.getSource()).setDisable(true);
                    alert.hideWithAnimation();
                    onMiddle( dialogArgs );
                });
            }
            // Cancel hides the alert before calling onCancel, so the callback runs once the dialog
            // is closing.
            if(dialogArgs.isCancelable() && !TextUtils.isEmpty(finalCancelText)) {
                cancelAction = new JFXButton(finalCancelText);
                cancelAction.setOnAction(event -> {
                    alert.hideWithAnimation();
                    onCancel(true, dialogArgs);
                });
            }


            //A dialog's layout looks like this:
            //-------------------------------
            //| Heading                     |
            //| -----------------------------
            //| Body                        |
            //| -----------------------------
            //| Actions                     |
            //-------------------------------
            //where the message is the body and the buttons are actions.
            switch (dialogArgs.getDefaultButtonAction()) {
                // POSITIVE places cancel first and OK last. NEGATIVE and DEFAULT use the reverse
                // order, with OK first and cancel last. Buttons that were not created are skipped,
                // so a dialog with only OK shows a single action.
                case POSITIVE:
                    if (cancelAction != null) {
                        layout.getActions().add(cancelAction);
                    }
                    if (neutralAction != null) {
                        layout.getActions().add(neutralAction);
                    }
                    if (alertPositiveAction != null) {
                        layout.getActions().add(alertPositiveAction);
                    }
                    break;
                case NEGATIVE:
                    if (alertPositiveAction != null) {
                        layout.getActions().add(alertPositiveAction);
                    }
                    if (neutralAction != null) {
                        layout.getActions().add(neutralAction);
                    }
                    if (cancelAction != null) {
                        layout.getActions().add(cancelAction);
                    }
                    break;
                case DEFAULT:
                    if (alertPositiveAction != null) {
                        layout.getActions().add(alertPositiveAction);
                    }
                    if (neutralAction != null) {
                        layout.getActions().add(neutralAction);
                    }
                    if (cancelAction != null) {
                        layout.getActions().add(cancelAction);
                    }
                    break;
            }

            alert.setAnimation(JFXAlertAnimation.CENTER_ANIMATION);
            // The heading is set only for a non-empty title; the message label is always added,
            // even when empty.
            if (!TextUtils.isEmpty(dialogArgs.getTitle())){
                layout.setHeading(new Label(dialogArgs.getTitle()));
            }
            Label label = new Label(dialogArgs.getMessage());
            label.setWrapText(true);

            ScrollPane scrollPane = new ScrollPane();

            scrollPane.setFitToWidth(true);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setStyle("-fx-background-color: #FFFFFF;");

            scrollPane.setContent(label);

            /*
             * Set the min height of the scroll pane whenever the height of the label changes
             */
            label.heightProperty().addListener(((observable, oldValue, newValue) -> {
                // If the stage has more than 250 px to spare beside the label, the minimum height
                // is the label height plus 15; otherwise it is capped at the stage height minus
                // 250. For example, with a stage of 800, a label of 300 gives 500 > 250, so 315; a
                // label of 600 gives 200, so 550 and a scroll bar appears.
                double scrollPaneHeight = (Navigator.stage.getHeight() - newValue.doubleValue() > 250) ? (newValue.doubleValue() + 15) : (Navigator.stage.getHeight() - 250);
                label.requestFocus();
                scrollPane.setMinHeight(scrollPaneHeight);
                // Focus ends on the scroll pane, because it is requested last.
                scrollPane.requestFocus();
            }));
            layout.setBody(scrollPane);

            // The text field goes below the scrolling message in the body.
            if (textField != null) {
                layout.getBody().add(textField);
            }
            alert.setContent(layout);
            // Keeps the dialog pane from shrinking below its preferred height.
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.initModality(Modality.APPLICATION_MODAL);
            if(dialogArgs.getTag().equals("ArtifactsAvailableDialog")) {
                isArtifactDialogVisible = true;
            }
            // This blocks until the alert closes. The flag is then reset for any tag, whether or
            // not a result is present.
            Optional<ButtonType> result = alert.showAndWait();
            isArtifactDialogVisible = false;
        });
    }

    @Override
    public void dismissProgress() {
        // Hiding is static in ProgressView, so this also works when no progress view currently
        // exists.
        Platform.getInstance().foreground(true, ProgressView::hide);
    }

    /**
     * Reads attachmentConfig.json through the system class loader and closes the stream
     * automatically. On an IOException it logs and returns a default AttachmentConfig.
     */
    public AttachmentConfig _getEmbeddedAttachmentConfig() {
        try (InputStream is = ClassLoader.getSystemResourceAsStream("attachmentConfig.json")) {
            return AttachmentConfig.fromStream(is);
        } catch (IOException e) {
            LogUtils.e("Error reading embedded attachment config", e);
            return new AttachmentConfig();
        }
    }

    @Override
    public void updateOrShowProgress(String message, Task.TaskProgress taskProgress, boolean sync, boolean isCancelHidden) {
        Platform.getInstance().foreground(true, () -> {
            // get builds and shows the progress alert on the first call after it was last hidden.
            ProgressView progressView = ProgressView.get();
            // A null message keeps the text already shown.
            if (message!=null) {
                progressView.setMessage(message);
            }
            // isCancelHidden always hides cancel. A sync that is already cancelled shows it, and
            // showCancel then displays it disabled with the cancelling text. In all other cases
            // its visibility is left unchanged.
            if (isCancelHidden){
                progressView.showCancel(false);
            }else if(sync && SyncServiceKt.instance.isCancelled()){
                progressView.showCancel(true);
            }
            // A null or -1 progress means indeterminate. Otherwise the fraction is progress
            // divided by max, with max defaulting to 100; for example, 30 of 120 gives 0.25, shown
            // as 25%, and 30 with no max gives 0.3.
            if (taskProgress.progress==null || taskProgress.progress.intValue() == -1) {
                progressView.setDeterminate(false);
            } else {
                progressView.setProgress(( (double)taskProgress.progress.intValue() / (taskProgress.max!=null ? taskProgress.max.intValue() : 100)));
                progressView.setDeterminate(true);
            }
            // Sync and task are stored so that ProgressView.onCancel knows what to cancel; the
            // refresh then starts or stops the indeterminate animation.
            progressView.setSync(sync);
            progressView.setTask(taskProgress.getTask());
            progressView.refreshProgressView();
        });
    }

    public void onTaskProgress(final Task.TaskProgress taskProgress) {
        // Prefers the plain message over messageWithProgress. It is never treated as a sync and
        // never hides cancel.
        updateOrShowProgress(taskProgress.message!=null ? taskProgress.message : taskProgress.messageWithProgress, taskProgress, false,false);
    }

    public String getTitleForAddScreen(AttributeDefinition attributeDefinition) {
        String title;
        // The old relationship model uses a fixed string; otherwise the child's alias name is
        // formatted into the title.
        if (attributeDefinition.isOldChildRelationshipModel()) {
            //old model
            title = Platform.getInstance().getString(R.string.child_domain_item_select_old_model);
        } else {
            String childType = attributeDefinition.getAliasName();
            title = Platform.getInstance().getString(R.string.child_domain_item_select, childType);
        }
        return title;
    }

    public String getSyncStatusText() {
        // The last sync date is looked up for the current user; when there is no date, the "never"
        // string is used instead.
        Date lastSync = WorkData.queryLastSyncDate(State.getInstance().getCurrentUserId());
        String dateStr;
        if (lastSync == null) {
            dateStr = Platform.getInstance().getString(R.string.pr_last_sync_never);
        } else {
            dateStr = BaseDateUtils.getInstance().formatDateAndTime(lastSync);
        }
        return Platform.getInstance().getString(R.string.status_updated, dateStr);
    }

    public void triggerSync() {
        LogUtils.i("Online sync requested by user " + State.getInstance().getCurrentUserId() + " from work order list at " + new Date());
        // Returns without syncing when the network check fails. A SyncInProgressException is
        // swallowed, so a request while a sync is running adds nothing.
        if (!BaseNetworkUtils.getInstance().isNetworkOk(false, true)) {
            LogUtils.i("  " + "Network offline, not syncing.");
            return;
        }
        try {
            SyncManager.getInstance().manualSync();
        } catch (SyncInProgressException e) {
            //ignore
        }
    }

    public void showArtifactNotificationDialog() {
        // The download screen is pushed only when it is not already visible, so repeated
        // notifications do not stack screens; the artifact list is read at that moment.
        if (!(Navigator.visibleScreen() instanceof ArtifactDownloadScreen)) {
            final LinkedHashMultimap<String, ArtifactDataManager.ArtifactDisplayListItem> artifactLinkedHashMultimap =
                  ArtifactDataManager.getArtifactListItems();
            Navigator.push(new ArtifactDownloadScreen(artifactLinkedHashMultimap));
        }
    }

    public static void showFeatureDetailScreen(final ShowDetailFeatureEvent featureDetailEvent, final int formPage, boolean domainItemContext){
        // Loading runs on a background thread. The event's own detail is used when present;
        // otherwise it is loaded from the list item. A null result or a LoadingException ends in
        // an error dialog through show, which moves to the foreground itself.
        FxPlatform.getInstance().background(() -> {
            try {
                FeatureDetail featureDetail = (featureDetailEvent.getFeatureDetail() != null) ?
                        featureDetailEvent.getFeatureDetail() :
                        FxFormManager.loadFeatureDetail(featureDetailEvent.getFeatureListItem());
                if(featureDetail != null) {
                    showFormScreen(featureDetail, featureDetailEvent.getPresentationType(), featureDetailEvent.isReadOnly(), formPage, domainItemContext);
                } else {
                    LogUtils.e("Failed to load feature details for feature item: " + featureDetailEvent.getFeatureListItem());
                    BaseUiUtils.getInstance().show(new DialogArgs("Error", "Failed to load feature" ).setError(true));
                }
            } catch (FxMapUtils.LoadingException e) {
                BaseUiUtils.getInstance().show(new DialogArgs("Error", e.getDisplayMessage()).setError(true));
            }
        });
    }

    private static void showFormScreen(final FeatureDetail featureDetail, final ShowDetailFeatureEvent.PresentationType presentationType, final boolean readOnly, final int formPage, boolean domainItemContext) {
        // Runs on the foreground thread. A DomainItemDetail sets both the screen's and the local
        // work order type id. An AssetDetail sets only the screen's id, from its linked id, so the
        // local id stays -1 for the source check below.
        Platform.getInstance().foreground(() -> {
            final AssetDetailScreen screen = new AssetDetailScreen(featureDetail, readOnly, formPage, false, false, new FxFormManager());
            screen.domainItemContext = domainItemContext;
            long workOrderTypeId = -1L;
            if((featureDetail instanceof DomainItemDetail)){
                workOrderTypeId = ((DomainItemDetail) featureDetail).getWorkOrderTypeId();
                screen.setWorkOrderTypeId(workOrderTypeId);
            } else if(featureDetail instanceof AssetDetail) {
                if(((AssetDetail) featureDetail).getLinkedWorkOrderTypeId() != null) {
                    screen.setWorkOrderTypeId(((AssetDetail) featureDetail).getLinkedWorkOrderTypeId());
                }
            }
            // On an AssetDetailScreen with a non-full-screen presentation, the current screen is
            // popped and the new one is pushed into the border pane of whichever screen is visible
            // afterwards. On an AssetDetailScreen whose work order source is the activity source,
            // the new screen goes full screen. Otherwise it is pushed into the current screen's
            // border pane.
            boolean isAssetDetailScreen = Navigator.visibleScreen() instanceof AssetDetailScreen;
            if(isAssetDetailScreen && presentationType != ShowDetailFeatureEvent.PresentationType.FullScreen) {
                Navigator.pop(() -> {
                    Navigator.push(screen, Navigator.visibleScreen().getBorderPane(), true);
                    return null;
                });
            } else if (isAssetDetailScreen
                    && ConfigData.getWorkOrderTypeSource(workOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                screen.setFullScreen(true);
                Navigator.push(screen);
            } else {
                Navigator.push(screen, Navigator.visibleScreen().getBorderPane(), true);
            }
        });
    }
}
