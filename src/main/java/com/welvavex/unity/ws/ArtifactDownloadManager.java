/*
 * Downloads a user-selected list of artifacts one at a time, treating `selectedArtifacts` as a
 * queue whose head is the artifact in progress. `downloadArtifacts` checks the network, the
 * selection and the free space, marks skipped artifacts dismissed, then starts the chain with the
 * head. Each step resolves credentials, possibly through an interactive sign-in answered by a
 * sticky `AuthenticationEvent`. A tenant system then runs a `RefreshArtifactTask` for the URL
 * before a type-specific download task starts. Task outcomes come back through EventBus subscriber
 * methods, so `onCreate` must run before downloading and `onDestroy` afterwards;
 * `fileDownloadTaskComplete` pops the head and starts the next.
 */
package com.welvavex.unity.ws;

import android.widget.Toast;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.location.PositioningConfigUtils;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.AuthenticationEvent;
import com.welvavex.unity.BaseAzureUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.dialog.TaskProgressCancelledEvent;
import com.welvavex.util.android.task.GenericTaskResult;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.SimpleTaskResultStore;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.AsyncFileDownloadTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ArtifactDownloadManager {
	/**
	 * Queue of artifacts still to fetch; index 0 is always the one being worked on, and entries
	 * are taken off with `remove(0)`, so the list given must be mutable and non-null before
	 * `downloadArtifacts` runs.
	 */
	private List<Artifact> selectedArtifacts;
	/**
	 * May be null, in which case nothing is marked dismissed.
	 */
	private Collection<Artifact> skippedArtifacts;
	public static final String DIALOG_TAG_CONFIRM = "DIALOG_TAG_CONFIRM";
	public static final String DIALOG_TAG_NO_SELECTION = "DIALOG_TAG_NO_SELECTION";
	/**
	 * Cleared at the start of each run, set by a cancel request or a finished task, and read on an
	 * error result to decide whether to post a finish event.
	 */
	private boolean cancelled;
	/**
	 * Last task started, kept so a cancel request from the progress dialog can reach it; cleared
	 * when a zip or basemap download, or a cancelled task, finishes.
	 */
	private Task currentTask;
	/**
	 * Tag put on sign-in requests so `onAuthenticationEvent` only reacts to answers meant for this
	 * manager.
	 */
	private static final String TAG_ARTIFACT_UTILS_AUTHENTICATION_REQUEST = "TAG_ARTIFACT_UTILS_AUTHENTICATION_REQUEST";

	public Task getCurrentTask() {
		return currentTask;
	}

	/**
	 * Returns this so the setters can be chained.
	 */
	public ArtifactDownloadManager setSelectedArtifacts(
			List<Artifact> selectedArtifacts) {
		this.selectedArtifacts = selectedArtifacts;
		return this;
	}

	public ArtifactDownloadManager setSkippedArtifacts(
			Collection<Artifact> skippedArtifacts) {
		this.skippedArtifacts = skippedArtifacts;
		return this;
	}

	/**
	 * Registering also delivers any sticky `AuthenticationEvent` already posted, so a sign-in
	 * answer that arrived while unregistered is still handled.
	 */
	public void onCreate() {
		LogUtils.i("ArtifactDownloadManager.onCreate()");
		EventBus.getDefault().register(this);
	}

	/**
	 * After this no task, progress or cancel events reach the manager, so a download still running
	 * finishes unobserved.
	 */
	public void onDestroy() {
		LogUtils.i("ArtifactDownloadManager.onDestroy()");
		EventBus.getDefault().unregister(this);
	}

	/**
	 * download all selected artifacts.
	 */
	public void downloadArtifacts() {
        // Reset so a cancel from an earlier run does not turn this run's first error into a finish
        // request.
        this.cancelled = false;

		// check for network first, exit early if we have a problem
        if (!BaseNetworkUtils.getInstance().isNetworkOk(false, true)) {
            return;
        }

        // check we have something to install
		if (selectedArtifacts.isEmpty()) {
			LogUtils.i("No items selected for install");
			final String title = Platform.getInstance().getString(R.string.er_no_artifact_selected_title);
			final String message = Platform.getInstance().getString(R.string.er_no_artifact_selected);
			BaseUiUtils.getInstance().show(new DialogArgs<>(title, message).setCancelable(true).setError(true).setTag(DIALOG_TAG_NO_SELECTION));
			return;
		}

		LogUtils.i(selectedArtifacts.size() + " artifact(s) selected for install");

		// check we have enough space on the device
		if (!State.getInstance().checkEnoughSpaceForDownloads(selectedArtifacts)) {
			final String title = Platform.getInstance().getString(R.string.er_artifact_download_no_space_title);
			final String message = Platform.getInstance().getString(R.string.er_artifact_download_no_space);
			BaseUiUtils.getInstance().show(new DialogArgs<>(title, message).setError(true));
			return;
		}

        // - mark artifacts that have not been selected for update as dismissed
		if (skippedArtifacts != null) {
			for (Artifact artifact : skippedArtifacts) {
				artifact.setStatus(Artifact.Status.Dismissed);
				try {
					artifact.update(false);
				} catch (DataStoreException e) {
					LogUtils.e("Failed to save dismissed artifact status: " + e.getMessage(), e);
					final String title = Platform.getInstance().getString(R.string.er_artifact_failed_to_dismiss_title);
					final String message = Platform.getInstance().getString(R.string.er_artifact_failed_to_dismiss);
					BaseUiUtils.getInstance().show(new DialogArgs<>(title, message).setError(true));
					break;
				}
			}
		}

		// `next()` cannot fail here because the empty case returned above.
		Iterator<Artifact> artifactIterator = selectedArtifacts.iterator();
		Artifact firstItem = artifactIterator.next();
		// The first artifact is started with `finishOnError` false, so if no download task can be
		// made for it, it is skipped rather than ending the run.
		refreshDetailsAndDownloadArtifact("getArtifactUrl", firstItem, false);
	}

	/**
	 * Attempt to download the next artifact
	 */
	private void refreshDetailsAndDownloadArtifact(final String taskName, final Artifact artifact, final boolean finishOnError) {
		// this may need to do async stuff
		Platform.getInstance().background(() -> {
			// Runs off the UI thread; each branch either continues the download, waits for a
			// sign-in answer, or shows an error dialog that ends the chain without a finish event.
			Credentials credentials = State.getInstance().getArtifactCredentials(null);
			// we only ever call RefreshArtifactTask to get the correct URL for the artifact that depends on the user's credentials.
			// If authentication fails, nothing we can do. If single sign enabled then this means they need to sign in
			if (credentials.isSsoEnabled()) {
				String azureUserId = credentials.getSsoUsername();
				// With SSO but no known user, the continuation is packed into `MyEventData` and
				// resumes in `onAuthenticationEvent` once a token is obtained.
				if (azureUserId == null) {
					// SSO is enabled, interactively request token
					BaseAzureUtils.getInstance().acquireTokenInteractively(TAG_ARTIFACT_UTILS_AUTHENTICATION_REQUEST, new MyEventData(taskName, artifact, finishOnError));
				} else {
					refreshDetailsAndDownloadArtifactWithCredentials(artifact, finishOnError, credentials);
				}
			} else if (credentials.getTenant() != null) {
				// Tenant logins are tested in order: an existing token goes straight on; no stored
				// password prompts for credentials; a password not matching the local hash, or an
				// expired local password, stops with a dialog; otherwise the download proceeds.
				UserData localUserData = UserData.findByName(credentials.getUsername());
				// A null expiry means the password never expires; an expiry equal to the current
				// millisecond already counts as expired.
				Date localPasswordExpiry = localUserData.getPasswordExpiry();
				if (TokenManager.getInstance().getToken() != null) {
					refreshDetailsAndDownloadArtifactWithCredentials(artifact, finishOnError, credentials);
				} else if (credentials.getPassword() == null && !credentials.isSsoEnabled()) {
					// handle as separate case - offline(ish) login
					// we need credentials to get the token, if no local password then need to
					// prompt to get creds.
					BaseAzureUtils.getInstance().promptForCredentials(TAG_ARTIFACT_UTILS_AUTHENTICATION_REQUEST, credentials, new MyEventData(taskName, artifact, finishOnError));
				} else if (!StringUtils.passwordMatches(credentials.getPassword(), localUserData.getLocalPasswordHash())) {
					final String title = Platform.getInstance().getString(R.string.er_unauthorised_title);
					final String message = Platform.getInstance().getString(R.string.er_unauthorised_local);
					BaseUiUtils.getInstance().show(new DialogArgs<>(title, message)
							.setError(true)
					);
				} else if (localPasswordExpiry != null && localPasswordExpiry.getTime() <= System.currentTimeMillis()) {
					final String title = Platform.getInstance().getString(R.string.er_unauthorised_password_expired_title);
					final String message = Platform.getInstance().getString(R.string.er_password_expired_local);
					BaseUiUtils.getInstance().show(new DialogArgs<>(title, message).setError(true));
				} else {
					refreshDetailsAndDownloadArtifactWithCredentials(artifact, finishOnError, credentials);
				}
			} else {
				// offline mode (non-multi-tenant system)
				// go ahead and do it cos we don't have a server to refresh the details from.
				refreshDetailsAndDownloadArtifactWithCredentials(artifact, finishOnError, credentials);
			}
		});
	}

	/**
	 * Carries what is needed to resume a download across a sign-in request; it is handed to the
	 * sign-in call as event data and read back from the event.
	 */
	private static class MyEventData implements Serializable {
		private static final long serialVersionUID = -6232483060836460170L;
		final String taskName; final Artifact artifact; final boolean finishOnError;

		private MyEventData(final String taskName, final Artifact artifact, final boolean finishOnError) {
			super();
			this.taskName = taskName;
			this.artifact = artifact;
			this.finishOnError = finishOnError;
		}
	}

	/**
	 * Sticky so an answer posted while this manager was not registered is still delivered on
	 * registration.
	 */
	@Subscribe(sticky = true)
	public void onAuthenticationEvent(final AuthenticationEvent pEvent) {
		if (TAG_ARTIFACT_UTILS_AUTHENTICATION_REQUEST.equals(pEvent.getTag())) {
			// Removed first so the same answer is not delivered again on a later registration.
			EventBus.getDefault().removeStickyEvent(pEvent);
			// only do this when we have successfully acquired the token
			if (pEvent.isSuccess()) {
				if (pEvent.getEventData() instanceof MyEventData) {
					final MyEventData data = (MyEventData) pEvent.getEventData();
					refreshDetailsAndDownloadArtifactWithCredentials(data.artifact, data.finishOnError, pEvent.getCredentials());
				} else {
					final String message = "Event had unexpected data, expected MyEventData, got: " +
							(pEvent.getEventData() == null ? "null" : pEvent.getEventData().getClass().getName());
					LogUtils.e(message);
					BaseUiUtils.getInstance().show(new DialogArgs<>("Unexpected Event Data", message).setError(true));
				}
			} else {
				// toast this 'not a big enough error to go to full ui'
				Platform.getInstance().showToast("Error getting the token: " + pEvent.getErrorMessage(), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Background task that asks the server for fresh artifact details; it keeps its own result
	 * store and carries `credentials` and `finishOnError` so `onRefreshArtifact` can continue the
	 * chain.
	 */
	private static class RefreshArtifactTask extends Task<GenericTaskResult<Artifact>> {
		private final Credentials credentials;
		private final Artifact artifact;
		private final boolean finishOnError;

		private RefreshArtifactTask(final Credentials credentials, final Artifact artifact, final boolean finishOnError) {
			super("RefreshArtifactTask: " + artifact.getName(),
					State.getInstance().getTaskIdGenerator(),
					new SimpleTaskResultStore<>());

			this.credentials = credentials;
			this.artifact = artifact;
			this.finishOnError = finishOnError;
		}

		@Override
		protected GenericTaskResult<Artifact> runTask() {
			// Result holds the refreshed artifact, or an error status that is shown like a failed
			// download.
			return Artifact.refreshArtifact(credentials, artifact);
		}

		@Override
		protected boolean isPublishProgressEvents() {
			return true;
		}

		@Override
		public String getInitialMessage() {
			return Platform.getInstance().getString(R.string.refreshing_artifact_details, artifact.getName());
		}
	}

	/**
	 * On a tenant system the details are refreshed first and the download later runs without
	 * credentials. Without a tenant, the artifact downloads as is, with credentials passed to the
	 * task.
	 */
	private void refreshDetailsAndDownloadArtifactWithCredentials(Artifact artifact, boolean finishOnError, Credentials credentials) {
		if (credentials.getTenant() != null) {
			LogUtils.i("Refreshing artifact details/url from global artifact server: " + artifact.getName());
			// first refresh artifact details so that we get the correct URL
			RefreshArtifactTask task = new RefreshArtifactTask(credentials, artifact, finishOnError);
			// Stored so a cancel request can stop the refresh too.
			currentTask = task;
			task.start();
		} else {
			LogUtils.i("Directly downloading artifact as we are not on a multi-tenanted system: " + artifact.getName());
			// no server to refresh artifact details from, just download as is
			manualDownloadArtifact(artifact, finishOnError, true, credentials);
		}
	}

	@Subscribe
	public void onRefreshArtifact(RefreshArtifactTask task) {
		// A refresh task without a result, or one that was cancelled, is ignored. Only a finished
		// refresh continues or ends the chain.
		if (task.getResult() != null && !task.isCancelled()) {
			// A refresh error goes through the same error dialog as a failed download.
			if (task.getResult().isError()) {
				LogUtils.w("Artifact refresh error: " + task.getResult().getStatus());
				fileDownloadTaskComplete(task.getResult());
			} else {
				LogUtils.i("Artifact refreshed, continuing with download: " + task.getResult().getResult().getName());
				// The refreshed artifact is downloaded with `includeCredentials` false, since the
				// refreshed URL already comes from the credentials.
				manualDownloadArtifact(task.getResult().getResult(), task.finishOnError,false,task.credentials);
			}
		}
	}


	/**
	 * Attempt to download the given artifact
	 */
	private void manualDownloadArtifact(Artifact artifact, boolean finishOnError,final boolean includeCredentials, Credentials credentials) {
		// check for network first, exit early if we have a problem
		if (!BaseNetworkUtils.getInstance().isNetworkOk(false, true)) {
			// Without a network the chain stops quietly, with no dialog or finish event.
			return;
		}
		try {
			// A null result means no download task could be made: no server URL, a
			// `BasemapService` artifact, an unknown type or a creation error.
			currentTask = createArtifactDownloadTask(artifact, includeCredentials ? credentials : null, true);
			if (currentTask != null) {
				currentTask.start();
			} else if (finishOnError) {
				EventBus.getDefault().postSticky(new ArtifactDownloadControllerEvent(true, null));
			} else {
				selectedArtifacts.remove(0);
				if (!selectedArtifacts.isEmpty()) {
					refreshDetailsAndDownloadArtifact("getArtifactUrl", selectedArtifacts.get(0), finishOnError);
				}
			}
		} catch (TaskCreateException e) {
			// When `finishOnError` is false this failure is only logged and nothing further
			// starts.
			LogUtils.e("Error starting task: " + e.getMessage(), e);
			if (finishOnError) {
				// send message to controller to finish, if there was an error and we are instructed to finish on error
				EventBus.getDefault().postSticky(new ArtifactDownloadControllerEvent(true, null));
			}
		}
	}

	/**
	 * Create a download task for the given artifact
	 */
	@SuppressWarnings("unchecked")
	public static Task<SimpleTaskResult> createArtifactDownloadTask(final Artifact artifact,final Credentials credential,boolean publishProgressEvents) {
		// Static so a download task can be built without a manager; returns null when no task
		// applies.
		Task currentTask = null;
		final String artifactsServerUrl = State.getInstance().getArtifactsServerUrl(null);
		Map<String, String> queryParams = new HashMap<>();
		Credentials credentials;
		// With credentials the request also gets the query parameter `start=0`; without them both
		// the map and the credentials stay empty or null.
		if(credential!=null){
			queryParams.put("start", "0");
			credentials = credential;
		}else{
			credentials = null;
		}
		// Checked before the URL is built, since the artifact's absolute URL is resolved against
		// this server URL.
		if (TextUtils.isEmpty(artifactsServerUrl)) {
			LogUtils.e("Aborting artifacts download. Artifacts URL is not set");
			return null;
		}
		String remoteUrl = artifact.getAbsoluteUrl(artifactsServerUrl);
		LogUtils.i("Downloading artifact '" + artifact + "' from '" + remoteUrl + "'...");
		try {
			// The artifact type chooses both the task class and the local folder it downloads
			// into; `BasemapService` has nothing to download and leaves the result null.
			switch (artifact.getArtifactType()) {

				case GeoidGridFile: {
					final String localDir = State.getInstance().getOfflineGeoidGridFilePath();
					currentTask = new ZipFileDownloadTask(""+"Zip Artifact Download: " + artifact.getName(),State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore(),artifact, remoteUrl, localDir,
							queryParams, credentials).setPublishProgressEvents(publishProgressEvents);
					break;
				}
				case Replica: {
					final String localDir = State.getInstance().getReplicaPath();
					currentTask = new ZipFileDownloadTask(""
								+ "Replica Artifact Download: " + artifact.getName(),
							State.getInstance().getTaskIdGenerator(),
							State.getInstance().getTaskResultStore(), artifact,
							remoteUrl, localDir, queryParams, credentials).setPublishProgressEvents(publishProgressEvents);
					break;
				}

				case BasemapCache: {
			            final String localDir = State.getInstance().getMapsDirPath();
				        //Only work on basemap cache format
						currentTask = new  BasemapDownloadTask("" + "Basemap Download: " + artifact.getName(), State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore(), artifact, remoteUrl, localDir,
								queryParams, credentials).setPublishProgressEvents(publishProgressEvents);
						break;
				}
				case ArcgisMobileReplica: {
					final String localDir = State.getInstance().getOfflineGeodatabasePath();
					currentTask = new GeoDatabaseFileDownloadTask(""+"Geodatabase Download: " + artifact.getName(), State.getInstance().getTaskIdGenerator(),State.getInstance().getTaskResultStore(), artifact, remoteUrl, localDir,
							queryParams, credentials, false).setPublishProgressEvents(publishProgressEvents);
					break;
				}
				case BasemapService:
					break;
				default:
					LogUtils.e("Unrecognised artifact type: " + artifact.getArtifactType());
			}
		}
		catch (TaskCreateException e) {
			LogUtils.e("Error starting task: " + e.getMessage(), e);
		}
		return currentTask;
	}
	/**
	 * Handle return from the task.
	 */
	private void fileDownloadTaskComplete(SimpleTaskResult result) {
		// On error a finish event is posted only if the run was cancelled; the error dialog is
		// shown either way and finishes its screen when dismissed.
		if (result.isError()) {
			if(cancelled){
				EventBus.getDefault().postSticky(new ArtifactDownloadControllerEvent(true, null));
			}
			// display error prompt and instruct controller to finish
			Tuple<String, String, Boolean> titleAndMessage = null;
			// A forbidden status gets a short, simpler message; any other error uses the result's
			// own title and message when set.
			if (result.getStatus() == WebServiceException.ErrorStatus.FORBIDDEN) {
				// we got forbidden error, use simpler message with instructions
				titleAndMessage = new Tuple<>(Platform.getInstance().getString(R.string.failed_to_download_file_title),
						Platform.getInstance().getString(R.string.failed_to_download_file_simple), false);
			} else {
				// unknown error, give them a more comprehensive message
				final String errorTitle = result.getErrorTitle() == null ? null : Platform.getInstance().getString(result.getErrorTitle());
				final String errorMessage = result.getErrorMessage() == null ? null : Platform.getInstance().getString(result.getErrorMessage());
				titleAndMessage = BaseUiUtils.getTitleAndMessage(errorTitle,errorMessage, result.getStatus(), false);
			}
			BaseUiUtils.getInstance().dismissProgress();
			BaseUiUtils.getInstance().show(new DialogArgs<>(titleAndMessage.a, titleAndMessage.b)
					.setError(true)
					.setFinishOnDismiss(true));
		} else {
			final String fileName = result.getPayload();
			LogUtils.i("Retrieved artifact '" + fileName + "' with status " + result.getStatus());
			Artifact downloadedArtifact;
			// A null queue means the run was abandoned, so the controller is told to finish.
			if (selectedArtifacts == null) {
				LogUtils.e("Aborting remaining artifact download(s) - list is null");
				EventBus.getDefault().postSticky(new ArtifactDownloadControllerEvent(true, null));
				return;
			} else if (selectedArtifacts.isEmpty()) {
				LogUtils.e("Unexpected empty list after download. Cannot find artifact '" + fileName + "' for update");
			} else {
				// The head is the artifact just downloaded; a new geoid grid file resets
				// positioning so it is reloaded from the new file.
				downloadedArtifact = selectedArtifacts.remove(0);
				if (downloadedArtifact != null) {
					// if we have downloaded new Geoid Grid File then reset the GeoidCalculator
					// such that is is reinitialised using the updated file
					if (downloadedArtifact.getArtifactType() == ArtifactType.Type.GeoidGridFile) {
						LogUtils.i("Geoid Grid File downloaded, resetting GeoidCalculator.");
						PositioningConfigUtils.reset();
					}
				}
			}

			// The next artifact continues with `finishOnError` true, so after the first item any
			// artifact that cannot be started ends the whole run.
			if (!selectedArtifacts.isEmpty()) {
				Artifact nextArtifact = selectedArtifacts.get(0);
				refreshDetailsAndDownloadArtifact("getArtifactUrl", nextArtifact, true);
			} else {
				// Tagged `DIALOG_TAG_CONFIRM` so screens can recognise the completion dialog,
				// which finishes its screen when dismissed.
				BaseUiUtils.getInstance().show(new DialogArgs<>(R.string.artifact_download_finished_title, R.string.artifact_download_finished)
						.setTag(DIALOG_TAG_CONFIRM).setFinishOnDismiss(true));
			}
		}
	}

	@Subscribe
	public void onTaskProgress(Task.TaskProgress taskProgress){
		// Passes progress updates straight to the progress UI.
		BaseUiUtils.getInstance().onTaskProgress(taskProgress);
	}
	@Subscribe
	public void onTask(final Task t) {
		LogUtils.i("onTask: " + t);
		// No result yet means the task has just started, so an indeterminate progress entry (-1)
		// is shown with its initial message.
		if (t.getResult() != null) {
			cancelled = t.isCancelled();
			// Only zip and basemap download results go on to the completion handler; any other
			// finished task is acted on here only if it was cancelled, which ends the run.
			if (t instanceof ZipFileDownloadTask || t instanceof  BasemapDownloadTask) {
				currentTask = null;
				// Both accepted task types are used as `AsyncFileDownloadTask` to read their
				// result.
				final AsyncFileDownloadTask asyncFileDownloadTask = (AsyncFileDownloadTask) t;
				BaseUiUtils.getInstance().dismissProgress();
				fileDownloadTaskComplete(asyncFileDownloadTask.getResult());
			} else {
				if(t.isCancelled()){
					currentTask = null;
					BaseUiUtils.getInstance().dismissProgress();
					EventBus.getDefault().postSticky(new ArtifactDownloadControllerEvent(true, null));
				}
			}
		} else {
			BaseUiUtils.getInstance().onTaskProgress(new Task.TaskProgress(t.getInitialMessage(), -1).setTask(t));
		}
	}

	@Subscribe
	public void onTaskProgressCancelledEvent(final TaskProgressCancelledEvent e) {
		LogUtils.w("onTaskProgressCancelledEvent");
		// proxy to tasks they understand
		cancelled = true;
		// Copied to a local first because `currentTask` may be set to null by another handler
		// between the check and the cancel call.
		final Task tmpTask = currentTask;
		if (tmpTask != null) {
			LogUtils.w(" onTaskProgressCancelledEvent cancelling task" + tmpTask);
			tmpTask.cancel(true);
		}
	}

	/**
	 * sent by this controller to notify any activities/fragments using the
	 * controller that we either need them to finish or that we want them to
	 * display a particular confirmation dialog.
	 */
	public static class ArtifactDownloadControllerEvent {
		/**
		 * True asks listening screens to finish; every post in this class sends true with a null
		 * tag.
		 */
		private final boolean finish;
		private final String tag;

		public ArtifactDownloadControllerEvent(boolean finish, String tag) {
			this.finish = finish;
			this.tag = tag;
		}

		public boolean isFinish() {
			return finish;
		}

		public String getTag() {
			return tag;
		}
	}

}
