/*
 * Runs as a task whose result is a SyncTaskResult that starts as success. runTask reads the dates
 * into LastUpdates, then calls addTasksIfUpdated once per kind of config, each appending that
 * kind's tasks to one shared list. When the list is non-empty it becomes the result's follow-on
 * tasks and the result asks for a refresh. A client error other than 404 turns the result into a
 * permanent error, and a connection failure into a transient one.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.Platform;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.ws.SyncService.SyncTask;
import com.welvavex.unity.ws.SyncService.SyncTaskSet;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.SyncTaskParams;
import com.welvavex.util.android.task.SyncTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException.ErrorStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Asks the data server when the users, the global parameters and the positioning configuration
 * last changed, and queues the update task set of each one that changed after the time stored when
 * this device last downloaded it (pk_last_update_*; none stored counts as changed).
 * <p>
 * {@code GET <ds>configinfo?platform=<id>} answers {@code {"users": date, "globalParameters": date,
 * "positioningConfigs": date}}; a missing key queues nothing.
 */
public class ConfigInfoUpdateTask extends Task<SimpleTaskResult> {

	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * Only logged; the last update prefs are read from PrefUtils' local instance, not looked up by
	 * this id.
	 */
	private final long userId;

	public ConfigInfoUpdateTask(String taskName,
			TaskIdGenerator taskIdGenerator,
			TaskResultStore<SimpleTaskResult> taskResultStore, long userId)
			throws TaskCreateException {
		super(taskName, taskIdGenerator, taskResultStore);
		this.userId = userId;
	}

	@Override
	protected SimpleTaskResult runTask() {
		LogUtils.i("ConfigInfoUpdateTask: userId " + userId);
		// With no network the task returns this success result with nothing queued, so the sync
		// goes on.
		SyncTaskResult sr = new SyncTaskResult(new Date(), ErrorStatus.SUCCESS);
		if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
			return sr;
		}
		RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(CONNECT_TIMEOUT, 120000);
		try {
			// RestTemplate fills {platform} from the trailing argument, the platform's id;
			// "configinfo" is appended to the data server URL without a separator.
			LastUpdates lastUpdates = restTemplate.getForObject(
					State.getInstance().getDataServerUrl() + "configinfo?platform={platform}",
					LastUpdates.class, Platform.getInstance().getPlatformName().getId());
			if (lastUpdates != null) {
				List<SyncTaskParams> tasks = new ArrayList<>();
				// All three calls add to the same list in this order, so it holds users tasks
				// first, then global parameters, then positioning.
				addTasksIfUpdated(tasks, lastUpdates.get("users"), State.UserSpecificPrefs.pk_last_update_users, SyncTaskSet.USERS_UPDATE);
				addTasksIfUpdated(tasks, lastUpdates.get("globalParameters"), State.UserSpecificPrefs.pk_last_update_global_parameters, SyncTaskSet.GLOBAL_PARAMETERS_UPDATE);
				addTasksIfUpdated(tasks, lastUpdates.get("positioningConfigs"), State.UserSpecificPrefs.pk_last_update_positioning_config, SyncTaskSet.POSITIONING_CONFIG_UPDATE);
				// When nothing changed the result stays plain success, with no follow-on tasks and
				// no refresh.
				if (!tasks.isEmpty()) {
					sr.setFollowOnTasks(tasks);
					sr.setRefreshRequired(true);
				}
			}
		} catch (HttpClientErrorException hcee) {
			// A server without config info answers 404: nothing is queued and sync continues.
			if (hcee.getStatusCode() == HttpStatus.NOT_FOUND) {
				LogUtils.i("  Server has no config info, ignoring." + hcee.getMessage());
			} else {
				LogUtils.w("Error pulling config info from server: " + hcee.getMessage(), hcee);
				// Any other client error, such as 401 or 403, replaces the result with a permanent
				// error.
				sr = new SyncTaskResult(new Date(), ErrorStatus.ERROR_PERMANENT);
			}
		} catch (ResourceAccessException rae) {
			LogUtils.w("Error downloading config info: " + rae.getMessage(), rae);
			// Failures to connect or read, timeouts included, give a transient error.
			sr = new SyncTaskResult(new Date(), ErrorStatus.ERROR_TRANSIENT);
		}
		return sr;
	}

	private static void addTasksIfUpdated(List<SyncTaskParams> tasks, Date serverUpdate,
			State.UserSpecificPrefs pref, SyncTaskSet syncTaskSet) {
		Date localUpdate = PrefUtils.getLocalInstance().getDatePref(pref.name(), null);
		// Example: local 10:00 and server 10:05 queues the set; equal times queue nothing, since
		// before is strict; a server date of null never queues.
		if (serverUpdate != null && (localUpdate == null || localUpdate.before(serverUpdate))) {
			LogUtils.i("  " + syncTaskSet + " required: server " + serverUpdate + " local " + localUpdate);
			// Each task of the set gets its own SyncTaskParams.
			for (SyncTask task : syncTaskSet.getTasks()) {
				tasks.add(new SyncTaskParams(task));
			}
		}
	}

	/**
	 * It declares no throws clause, which compiles only because TaskCreateException is unchecked.
	 */
	public static ConfigInfoUpdateTask create(String taskName,
			TaskIdGenerator taskIdGenerator,
			TaskResultStore<SimpleTaskResult> taskResultStore, long userId) {
		return new ConfigInfoUpdateTask(taskName, taskIdGenerator, taskResultStore, userId);
	}

	/**
	 * The server's last update time of each kind of config, by name.
	 */
	public static class LastUpdates extends HashMap<String, Date> {
		private static final long serialVersionUID = -1L;
	}
}
