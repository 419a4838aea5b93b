package com.welvavex.unity.location;

import com.welvavex.common.Platform;
import com.welvavex.common.location.GeoidCalculator;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.DialogConfirmEvent;
import com.welvavex.unity.ui.DialogEvent;
import com.welvavex.unity.ws.ArtifactDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Geoid calculator that looks for grid files in the offline folder and can prompt the user to
 * download a missing one.
 */
public class UnityGeoidCalculator extends GeoidCalculator {

    public UnityGeoidCalculator(PositioningConfig config) {
        super(config);
    }

    /**
     * Returns the newest file matching the configured grid name, or null if there is none.
     */
    @Override
    protected File getFile(String geoidGridFileName) {
        String geoidGridFilePath = State.getInstance().getOfflineGeoidGridFilePath();
        // The stored path uses forward slashes, so they are converted on Windows.
        if (Platform.isWindows()) geoidGridFilePath = geoidGridFilePath.replace("/","\\");
        String fileNameRegex = Artifact.getFileNameRegex(ArtifactType.Type.GeoidGridFile, geoidGridFileName);
        File fGGFFile = Artifact.getLatestFile(new File(geoidGridFilePath), fileNameRegex);
        if (fGGFFile != null) {
            LogUtils.i("Using geoid grid file: " + fGGFFile.getAbsolutePath());
        }
        else {
            LogUtils.w("Unable to find configured geoid grid file: " + geoidGridFileName);
        }
        return fGGFFile;
    }

    private final ArtifactDownloadManager artifactDownloadManager = new ArtifactDownloadManager();
    /**
     * Dialog events are matched against this exact string, so it must be used unchanged.
     */
    private final static String TAG_CONFIRM_DOWNLOAD_GEOID_GRID_FILE = "TAG_CONFIRM_DOWNLOAD_GEOID_GRID_FILE ";

    /**
     * Offers a download only when an available artifact has exactly this name. Otherwise the
     * dialog only offers to continue without it.
     */
    public void promptForMissingGridFile(String geoidGridFileName) {
        DialogArgs<ArrayList<Artifact>> dialogArgs = new DialogArgs<ArrayList<Artifact>>(
                Platform.getInstance().getString(R.string.tpsdk_geoid_grid_file_required_title),
                Platform.getInstance().getString(R.string.tpsdk_geoid_grid_file_required, geoidGridFileName))
                .setTag(TAG_CONFIRM_DOWNLOAD_GEOID_GRID_FILE);

        ArrayList<Artifact> geoidGridFileArtifacts = new ArrayList<>();
        Collection<Artifact> newGeoidGridFileArtifacts = State.getInstance().getAvailableArtifactsForManualDownload(ArtifactType.Type.GeoidGridFile, false);
        for(Artifact artifact : newGeoidGridFileArtifacts) {
            if (artifact.getName().equals(geoidGridFileName)) {
                geoidGridFileArtifacts.add(artifact);
                // Only the first matching artifact is taken.
                break;
            }
        }

        if (!geoidGridFileArtifacts.isEmpty()) {
            dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.geoid_grid_file_required_take_me_there));
            dialogArgs.setCancelable(true);
            dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.geoid_grid_file_required_do_it_later));
        }
        else {
            dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.tpsdk_geoid_grid_file_required_continue_without_hamsl));
        }
        // Unregistering first keeps repeated prompts from registering twice, which EventBus
        // rejects.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        // The list comes back in the dialog event and may be empty.
        dialogArgs.setArg(geoidGridFileArtifacts);
        BaseUiUtils.getInstance().show(dialogArgs);
    }

    /**
     * Handles this class's dialog and the download's "Downloads finished" one. Confirming starts
     * the download and keeps this object registered for download events, while any other answer,
     * or the finished download, unregisters both subscribers.
     */
    @Subscribe
    public void onDialogEvent(DialogEvent dialogEvent) {
        LogUtils.i("UnityGeoidCalculator.onDialogEvent() - tag: " + dialogEvent.getTag());
        if (TAG_CONFIRM_DOWNLOAD_GEOID_GRID_FILE.equals(dialogEvent.getTag())) {
            if (dialogEvent instanceof DialogConfirmEvent) {
                // Re-registering the same way avoids a double registration when the download is
                // confirmed again.
                EventBus.getDefault().unregister(artifactDownloadManager);
                EventBus.getDefault().register(artifactDownloadManager);
                ArrayList<Artifact> geoidGridFileArtifacts = (ArrayList<Artifact>)dialogEvent.getArg();
                artifactDownloadManager.setSelectedArtifacts(geoidGridFileArtifacts);
                // Delivery is stopped and the sticky copy removed so other subscribers, or later
                // registrations, never act on this dialog.
                EventBus.getDefault().cancelEventDelivery(dialogEvent);
                EventBus.getDefault().removeStickyEvent(dialogEvent);
                artifactDownloadManager.downloadArtifacts();
            }
            else {
                EventBus.getDefault().cancelEventDelivery(dialogEvent);
                EventBus.getDefault().removeStickyEvent(dialogEvent);
                EventBus.getDefault().unregister(artifactDownloadManager);
                EventBus.getDefault().unregister(this);
            }
        } else if (ArtifactDownloadManager.DIALOG_TAG_CONFIRM.equals(dialogEvent.getTag())) {
            // "Downloads finished" closed: the download is over, and the manager must not take
            // the tasks of later downloads as its own
            EventBus.getDefault().unregister(artifactDownloadManager);
            EventBus.getDefault().unregister(this);
        }
     }

    /**
     * The sticky event is removed so it is not delivered again. A download that ends early (an
     * error, a cancel) reports it here.
     */
    @Subscribe
    public void onDialogEvent(ArtifactDownloadManager.ArtifactDownloadControllerEvent artifactDownloadControllerEvent) {
        EventBus.getDefault().removeStickyEvent(artifactDownloadControllerEvent);
        if (artifactDownloadControllerEvent.isFinish()) {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().unregister(artifactDownloadManager);
        }
    }

    /**
     * Only this object is unregistered here. The download manager keeps any registration it has;
     * while it is registered, the download this object started still runs (it resets the
     * calculator when a grid file arrives), so this object stays to unregister both when
     * "Downloads finished" closes.
     */
    public void destroy() {
        if (!EventBus.getDefault().isRegistered(artifactDownloadManager)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
