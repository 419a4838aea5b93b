/*
 * Asks the data server for each application's configuration version, compares it with the modules
 * stored for one user, and returns a SyncTaskResult that says which follow-on sync tasks to run.
 * runTask makes the request and chooses an outcome: a full user-and-config update, an update
 * limited to changed module ids, a module copy after deletions, or no follow-on work at all.
 * setFollowOnConfigTasks builds the update task list and calls the subclass hook onNotifyUser.
 * Instances come from a shared static factory, so setFactory must run before create.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.Platform;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.db.config.UserModuleData;
import com.welvavex.unity.db.config.sql.UserModuleTable;
import com.welvavex.unity.model.common.Module;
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public abstract class ApplicationVersionsTask extends Task<SimpleTaskResult> {
	
	/**
	 * The user whose assigned modules are compared with the server versions and linked in
	 * UserModuleTable.
	 */
	private final long userId;

	/**
	 * Connect limit handed to getRestTemplate; the read limit is the literal next to it.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * Shared by every caller of create, which dereferences it, so create throws
	 * NullPointerException until setFactory has been called.
	 */
	private static ISharedTaskFactory<ApplicationVersionsTask> factory;

	
	public ApplicationVersionsTask(String taskName,
			TaskIdGenerator taskIdGenerator,
			TaskResultStore<SimpleTaskResult> taskResultStore, long userId)
			throws TaskCreateException {
		super(taskName, taskIdGenerator, taskResultStore);
		this.userId = userId;
	}

	@Override
	protected SimpleTaskResult runTask() {
		LogUtils.i("ApplicationVersionsTask: userId " + userId);		
		SyncTaskResult sr;
		// Without a network the task reports SUCCESS with no follow-on tasks, so the version check
		// is simply skipped for this run.
		if (BaseNetworkUtils.getInstance().isNetworkOk()) {
			// first, build up the url to use
			String urlString = State.getInstance().getDataServerUrl();
			RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(CONNECT_TIMEOUT, 120000);
			LogUtils.i("  Checking for application version changes...");
			try {
				@SuppressWarnings("unchecked")
				Map<Object, Object> resp = restTemplate.getForObject(
						urlString + "applications/configVersions?platform={platform}",
						HashMap.class, Platform.getInstance().getPlatformName().getId());
				
				// Check if current login user role changed. If yes, then set the follow on config tasks
				sr = new SyncTaskResult(new Date(), ErrorStatus.SUCCESS);
				// When the role-changed flag is set, the version comparison is skipped and a full
				// update with no module ids is queued. The flag is cleared afterwards so the next
				// run compares versions again.
				boolean isUserRoleChanged = PrefUtils.getLocalInstance().getBooleanPref(
						State.UserSpecificPrefs.pk_user_role_changed.name(),
						false);

				if(isUserRoleChanged){
					setFollowOnConfigTasks(sr, null);
					//Reset the flag once the follow on tasks are set
					PrefUtils.getLocalInstance().setBooleanPref(
							State.UserSpecificPrefs.pk_user_role_changed.name(),
							false);
				}else{
					// NOTE: this currently only queries for those modules assigned to the current user
					Map<Long, Module> modules = Module.findModulesForUser(false, userId);
					// Modules are removed from the map as the server reports them, so any that
					// remain are local modules the server no longer lists.
					ArrayList<Long> modulesToUpdate = new ArrayList<Long>();
					
					if (resp != null) {
						for (Map.Entry<Object, Object> pair : resp.entrySet()) {
							// Keys and values may arrive as Long, Integer, Short or String
							// depending on how the JSON was parsed; getLong turns all of them into
							// a long.
							long appId = getLong(pair.getKey());
							long version = getLong(pair.getValue());
							// Example: server sends {"12": 3} and local module 12 has version 2,
							// so 2 < 3 and id 12 is queued. At local version 3 only the user link
							// row is written.
							Module app = modules.remove(appId);
							if (app == null || app.getConfigVersion() < version) {
								LogUtils.i(String.format(
										"Found application for install/update: id: %1$d old: %2$d %3$d",
										appId, app == null ? -1 : app.getConfigVersion(), version));
								modulesToUpdate.add(appId);
							} else {
								// no need to update, but make sure we link the app w/ the user
								UserModuleData config = new UserModuleData(userId,appId);
								UserModuleTable.TABLE.insert(true, config);
							}
						}
					}
					// Updates take priority: when any id is queued, modules left in the map get no
					// separate handling in this run.
					if (!modulesToUpdate.isEmpty()) {
						LogUtils.i("  Found applications requiring update/install: "
								+ modulesToUpdate.size());
						setFollowOnConfigTasks(sr, modulesToUpdate);
					} else if (!modules.isEmpty()) {
						// no apps to update, but one or more have been deleted
						LogUtils.i("  No applications requiring update/install, but some apps removed..." + modules.size());
						SyncTaskSet syncTaskSet = SyncTaskSet.COPY_USER_ASSIGNED_MODULES;
						// LinkedHashMap keeps the set's task order, and a task listed twice
						// collapses to one entry.
						Map<SyncTask, SyncTaskParams> tasks = new LinkedHashMap<SyncTask, SyncTaskParams>(syncTaskSet.getTasks().size());
						for (SyncTask task : syncTaskSet.getTasks()) {
							tasks.put(task, new SyncTaskParams(task));
						}
						sr.setFollowOnTasks(new ArrayList<SyncTaskParams>(tasks.values()));
						sr.setNotifyUser(true);
						sr.setRefreshRequired(true);
					} else {
						LogUtils.i("  No applications requiring update/install.");
					}
				}
				} catch (HttpClientErrorException hcee) {
					if (hcee.getStatusCode() == HttpStatus.BAD_REQUEST) {
						// this is probably an older server that doesn't support apps, ignore error and continue
						LogUtils.i("  Server returned 400 BAD_REQUEST, assuming old server and ignoring." + hcee.getMessage());
						sr = new SyncTaskResult(new Date(), ErrorStatus.SUCCESS);
					} else if (hcee.getStatusCode() == HttpStatus.UNAUTHORIZED) {
						// A 401 while logged in with either of these two login types is reported
						// as a removed SSO identity provider; any other 401 is a permanent error.
						if (SyncService.loggedIn
								&& ("Arcgis Online".equals(State.getInstance().getLoginType())
								|| "Arcgis Enterprise".equals(State.getInstance().getLoginType()))){
							LogUtils.w(" Server returned 401 UNAUTHORIZED: "
									+ hcee.getMessage(), hcee);
							sr = new SyncTaskResult(new Date(), ErrorStatus.SSO_CONFIG_IDP_REMOVED);
						} else {
							LogUtils.w("Error pulling application versions from server: "
									+ hcee.getMessage(), hcee);
							sr = new SyncTaskResult(new Date(), ErrorStatus.ERROR_PERMANENT);
						}
					} else {
						LogUtils.w("Error pulling application versions from server: "
										+ hcee.getMessage(), hcee);
						sr = new SyncTaskResult(new Date(), ErrorStatus.ERROR_PERMANENT);
					}
				} catch (ResourceAccessException rac) {
					// handle first for timeout exception
					if (rac.getCause() instanceof SocketTimeoutException) {
						// ignore timeout here, skip update for now.
						LogUtils.i("  Timeout waiting for applications/configVersions, ignoring and continuing.");
					} else {
						LogUtils.w("  Error downloading applications/configVersions" + rac.getMessage(), rac);
					}
					// Timeouts and other access failures both end as ERROR_TRANSIENT; only the log
					// level differs.
					sr = new SyncTaskResult(new Date(), ErrorStatus.ERROR_TRANSIENT);
				}
			} else {
				sr = new SyncTaskResult(new Date(), ErrorStatus.SUCCESS);
			}

			return sr;
		}

	/**
	 * Always queues USERS_UPDATE tasks before CONFIG_UPDATE tasks. A null or empty id list leaves
	 * the MODULES task without params.
	 */
	private void setFollowOnConfigTasks(SyncTaskResult sr,
			ArrayList<Long> modulesToUpdate) {
		List<SyncTaskParams> tasks = new ArrayList<SyncTaskParams>();
		// Add user tasks first
		SyncTaskSet userSyncTaskSet = SyncTaskSet.USERS_UPDATE;
		for (SyncTask task : userSyncTaskSet.getTasks()) {
			tasks.add(new SyncTaskParams(task));
		}

		SyncTaskParams moduleTask = null;
		SyncTaskSet syncTaskSet = SyncTaskSet.CONFIG_UPDATE;
		for (SyncTask task : syncTaskSet.getTasks()) {
			SyncTaskParams stp = new SyncTaskParams(task);
			tasks.add(stp);
			// If CONFIG_UPDATE held MODULES more than once, only the last instance would receive
			// the module ids.
			if (task == SyncTask.MODULES) {
				moduleTask = stp;
			}
		}
		//Set Module Ids to Modules Task.
		if (modulesToUpdate != null && !modulesToUpdate.isEmpty()) {
			if (moduleTask != null) {
				moduleTask.setParams(modulesToUpdate);
			} else {
				LogUtils.e("No " + SyncTask.MODULES + " task found in " + SyncTaskSet.CONFIG_UPDATE);
			}
		}
		sr.setFollowOnTasks(tasks);
		sr.setNotifyUser(true);
		// The hook runs after the follow-on tasks and notify flag are set but before
		// setRefreshRequired, so the subclass sees the refresh flag as it stood before this call.
		onNotifyUser(sr,userId);

		sr.setRefreshRequired(true);
	}

	protected abstract void onNotifyUser(SyncTaskResult sr, long userId);

	/**
	 * Example: "42" gives 42, "abc" logs an error and gives -1, and a Double or null gives -1.
	 * Every unreadable key therefore becomes -1, and these collide on modules.remove(-1).
	 */
	private long getLong(Object obj) {
		if (obj instanceof Long) {
			return (Long) obj;
		} else if (obj instanceof Integer) {
			return (Integer)obj;
		} else if (obj instanceof Short) {
			return (Short)obj;
		} else if (obj instanceof String) {
			try {
				return Long.valueOf((String)obj);
			} catch (NumberFormatException nfe) {
				LogUtils.e("Failed to parse application id: " + obj);
				return -1;
			}
		} else {
			return -1;
		}
	}

	public static void setFactory(ISharedTaskFactory<ApplicationVersionsTask> factory) {
		ApplicationVersionsTask.factory = factory;
	}

	public static ApplicationVersionsTask create(String taskName,
			TaskIdGenerator taskIdGenerator,
			TaskResultStore<SimpleTaskResult> taskResultStore, long userId) {
		// Delegates construction to the registered factory, so the concrete subclass and its
		// onNotifyUser come from whatever setFactory installed.
		return factory.createTask(taskName, taskIdGenerator, taskResultStore, userId);
	}
}
