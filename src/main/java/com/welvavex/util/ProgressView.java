/*
 * Controller for a single modal progress alert loaded from progressView.fxml. The static
 * progressView and alert hold the instance currently shown: get creates it lazily, and hide closes
 * it and clears the instance, so the next get builds a new one. Setters store the message, sync
 * mode, task and determinate mode, and refreshProgressView applies them, starting or stopping a
 * looping animation for indeterminate progress. Cancel either closes the alert or, for a sync,
 * asks the sync service to cancel and leaves it open.
 */
package com.welvavex.util;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.ui.login.StageController;
import com.welvavex.unity.ws.SyncServiceKt;
import com.welvavex.util.android.task.Task;

import java.io.IOException;
import java.text.DecimalFormat;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.util.Duration;

public class ProgressView {

    @FXML
    private Label message;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label progressPercent;

    @FXML
    private JFXButton cancel;

    /**
     * Null between hide and the next get.
     */
    private static ProgressView progressView;
    private static JFXAlert alert;
    private boolean sync;
    private boolean determinate;
    private Task task;
    private String messageString;
    private Timeline timeline;

    public static ProgressView get() {
        if (progressView == null) {
            FXMLLoader fxmlLoader = new FXMLLoader(ProgressView.class.getResource("progressView.fxml"));

            alert = StageController.getInstance().createAlert();

            try {
                fxmlLoader.load();
            } catch (IOException e) {
                LogUtils.et("Failed to load progressView.fxml", e);
            }

            Pane parent = fxmlLoader.getRoot();
            progressView = fxmlLoader.getController();
            alert.setContent(parent);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.show();
        }

        return progressView;
    }

    /**
     * Unlike get, this never creates the view and returns null when none is shown.
     */
    public static ProgressView getInstance(){
        return progressView;
    }

    public static JFXAlert getAlert() {
        return alert;
    }

    /**
     * Reapplies the stored message and stops any previous animation. In indeterminate mode it
     * loops the bar from 0 to 1 every 0.8 seconds until stopped.
     */
    public void refreshProgressView(){
        setMessage(messageString);
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }

        if(determinate){
            progressPercent.setVisible(true);
        } else {
            progressPercent.setVisible(false);
            timeline = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(progressBar.progressProperty(), 0), new KeyValue(progressBar.progressProperty(), 0)),
                    new KeyFrame(Duration.seconds(0.8), new KeyValue(progressBar.progressProperty(), 1), new KeyValue(progressBar.progressProperty(), 1)));
            timeline.setCycleCount(Animation.INDEFINITE);
            timeline.play();
        }
    }

    /**
     * Any task is cancelled with interruption first. A sync then only changes the button text and
     * requests cancellation, so the alert stays open; otherwise the alert closes.
     */
    public void onCancel() {
        LogUtils.w("onCancel...");
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (sync) {
            LogUtils.w("Cancelling...");
            cancel.setText(Platform.getInstance().getString(R.string.cancelling));
            SyncServiceKt.instance.cancel();
        } else {
            LogUtils.w("Closing...");
            close();
        }
    }

    public void close() {
        task = null;
        hide();
    }

    /**
     * Only the instance is cleared; the alert field is kept, but the next get replaces it with a
     * new alert.
     */
    public static void hide() {
        if (alert != null) {
            alert.hide();
            if (progressView != null && progressView.timeline != null) {
                progressView.timeline.stop();
                progressView.timeline = null;
            }
            progressView = null;
        }
    }

    public void setMessage(String msg) {
        message.setText(msg);
        messageString = msg;
    }

    public void setProgress(double value) {
        progressBar.setProgress(value);
        // Formatted as a locale percentage; for example, 0.25 becomes "25%".
        progressPercent.setText(DecimalFormat.getPercentInstance().format(value));
    }

    public void showCancel(boolean visible) {
        // Once the sync is cancelled, the button shows the cancelling text and stays disabled.
        if (SyncServiceKt.instance.isCancelled()) {
            cancel.setText(Platform.getInstance().getString(R.string.cancelling));
            cancel.setDisable(true);
        }
        cancel.setVisible(visible);
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    /**
     * Replaces the instance without touching the alert.
     */
    public static void setProgressView(ProgressView progressView) {
        ProgressView.progressView = progressView;
    }

    public void setDeterminate(boolean determinate) {
        this.determinate = determinate;
        // Switching to determinate stops a running animation immediately, before
        // refreshProgressView runs.
        if (determinate && timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }
}
