/*
 * Fetches the user accounts for the current session from the web service and replaces the locally
 * stored users with them. runTask runs first. On a first login, which means a username was passed
 * to the constructor, it also loads the subscriptions, rejects any account holding an
 * "RM_ESSENTIALS" subscription and stores the rest. It then requests the useraccounts endpoint.
 * The JsonDataStore from createStore receives that list and rewrites the user tables in one
 * transaction, carrying each user's supervisor flag and local login data over from the old rows.
 * It returns the server's name for the logged-in user, or null on any failure.
 */
package com.welvavex.unity.ws;

import android.util.Log;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.sql.UserTable;
import com.welvavex.unity.json.config.UserJson;
import com.welvavex.unity.model.common.UnitySubscriptions;
import com.welvavex.unity.model.common.UnitySubscriptionsList;
import com.welvavex.unity.model.common.UserAccount_IdentityProvider;
import com.welvavex.unity.model.common.UserAccount_LicensedFeature;
import com.welvavex.unity.model.common.UserAccount_OrganisationalUnit;
import com.welvavex.unity.model.common.UserWorkOrderType;
import com.welvavex.unity.model.userrole.Role;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class UserTask extends JsonAsyncTask<UserJson> {
	private final boolean publishProgressEvents;
	/**
	 * Set to true only when the constructor receives a non-null username; runTask reads it to
	 * decide whether subscriptions are fetched.
	 */
	public boolean firstLogin = false;
	public String loggedInUserName;

	/**
	 * With no username, firstLogin stays false and storeValues matches no user, so it ends in the
	 * "Wrong user" branch and returns null.
	 */
	public UserTask(boolean publishProgressEvents) throws TaskCreateException {
		this(null, null, publishProgressEvents);
	}

	public UserTask(String loggedInUserName, String password,
			boolean publishProgressEvents) throws TaskCreateException {
		// The store is built before the constructor body runs, so the username and password reach
		// it as captured arguments of createStore rather than through fields.
		super("User", State.getInstance().getTaskIdGenerator(), State
				.getInstance().getTaskResultStore(), createStore(
				loggedInUserName, password));
		this.publishProgressEvents = publishProgressEvents;
		if (loggedInUserName != null) {
			this.loggedInUserName = loggedInUserName;
			this.firstLogin = true;
		}
	}

	/**
	 * The password captured here is hashed only for the user whose name matches the login name;
	 * every other user keeps the hash already stored for it.
	 */
	private static JsonDataStore<UserJson> createStore(
			String loggedInUserName, String password) {
		final String username = loggedInUserName;
		return new JsonDataStore<UserJson>() {
			@Override
			public String storeValues(final List<UserJson> newValues) {
				// An empty list returns null before any table is touched, so the existing users
				// stay as they were.
				if (newValues.isEmpty()) {
					LogUtils.e("Unexpected empty result from "
							+ "successful login task");
					return null;
				}

				if (LogUtils.isLoggable(Log.DEBUG)) {
					LogUtils.d("Retrieved details of " + newValues.size()
							+ " users");
				}

				// All deletes and inserts run inside one transaction callable; any exception
				// thrown inside is caught below and turned into a null result.
				try {
					return UserTable.TABLE
							.callInTransaction(
									false,
									new Callable<String>() {
										@Override
										public String call() throws Exception {
											String lgdInUserName = null;
											// Note we query the users first so
											// we can get the supervisor flag

											Map<Long, UserData> existingUsers = UserTable.TABLE
													.query(new HashMap<Long, UserData>(),
															false,
															null,
															null,
															new KeyGen<Long, UserData>() {

																@Override
																protected Long getKey(
																		UserData value) {
																	return value
																			.getId();
																}
															});
											// The old rows for users and their linked tables are
											// deleted here, after the snapshot above, so the loop
											// writes the server's list afresh.
											UserTable.TABLE.delete(false, "", null);

											UserAccount_IdentityProvider.TABLE
													.delete(false, "", null);

											UserAccount_LicensedFeature.TABLE
													.delete(false, "", null);

											UserAccount_OrganisationalUnit.TABLE
													.delete(false, "", null);
											UserWorkOrderType.getTABLE()
													.delete(false, "", null);
											for (UserJson user : newValues) {
												if (LogUtils.isLoggable(Log.DEBUG)) {
													LogUtils.d("Successfully retrieved details for "
															+ "users "
															+ user);
												}

												// Inactive users are only logged; the loop still
												// stores them with their active flag set to false.
												if (!user.isActive()) {
													LogUtils.e("Ignoring "
															+ "inactive user "
															+ user
															+ " from "
															+ "successful login task for '"
															+ username + "'");
												}

												// If a user has logged in we
												// store the login password
												// hash and the full
												// (case-sensitive) username
												String localFullUsername = null;
												String localPasswordHash = null;
												boolean isSupervisor = false;
												UserData existingUser = existingUsers
														.get(user.getId());
												if (existingUser != null) {
													isSupervisor = existingUser
															.isSupervisor();
												}
												// For an SSO organisation, only the part of the
												// login name before the first "@" is compared,
												// ignoring case, so a login of the form name@domain
												// matches the server user "name".
												boolean isSsoUserName = (DeviceGlobalData.INSTANCE
														.getOrganisation() != null
														&& DeviceGlobalData.INSTANCE
																.getOrganisation()
																.isSso()
														&& username != null && user
														.getUserName()
														.equalsIgnoreCase(
																username
																		.split("@")[0]));
												// The matched user supplies the result name, keeps
												// the name exactly as typed, and takes a fresh
												// password hash. Users seen before keep their
												// previous values, and new users get null for both.
												if (username != null
														&& (isSsoUserName || user
																.getUserName()
																.equalsIgnoreCase(
																		username))) {
													lgdInUserName = user
															.getUserName();
													localFullUsername = username;
													localPasswordHash = StringUtils
															.passwordHash(password);
												} else if (existingUser != null) {
													localFullUsername = existingUser
															.getLocalFullUsername();
													localPasswordHash = existingUser
															.getLocalPasswordHash();
												}
												// Each allowed domain item type becomes one
												// UserWorkOrderType row for this user id; a null
												// list adds none.
												List<? extends Long> allowedDomainItemTypes = user
														.getAllowedDomainItemTypes();
												if (allowedDomainItemTypes != null) {
													for (Long typedId : allowedDomainItemTypes) {
														UserWorkOrderType userWorkOrderType = new UserWorkOrderType(
																typedId,
																user.getId());
														UserWorkOrderType.getTABLE()
																.insert(false,
																		userWorkOrderType);
													}
												}
												UserData userData = new UserData(
														user.getId(),
														user.getUserName(),
														user.getPerson()
																.getDisplayName(),
														user.getPasswordExpiry(),
														localPasswordHash,
														localFullUsername,
														user.getIdentityProviders(),
														user.getLicensedFeatures(),
														user.getOrganisationalUnits(),
														user.getApplications(),
														user.isActive(),
														isSupervisor,
														isTechnician(user),
														user.getIsRTUManager(),
														user.getHaveLoggedIn());
												// If the insert throws, id stays -1 and the callable
												// returns null at once. The remaining users and the
												// role update are then skipped, though the user
												// cache has already been cleared.
												long id = -1;
												try {
													id = userData.insert(false);
												} catch (DataStoreException e) {
													LogUtils.e(
															"Error inserting "
																	+ "user: "
																	+ e.getMessage(),
															e);
												}
												ConfigData.clearUserCache();
												if (id == -1) {
													return null;
												}
											}
											// Reached when no stored user matched the login name,
											// including every call made without a username.
											if (lgdInUserName == null) {
												LogUtils.e("Wrong user "
														+ "returned from "
														+ "successful login "
														+ "task for '"
														+ username + "'");
												return null;
											}
											// The roles are refreshed from the current token only
											// after every user has been inserted successfully.
											TokenManager
													.getInstance()
													.updateLoggedInUserRoles(
															TokenManager
																	.getInstance()
																	.getToken());
											return lgdInUserName;
										}
									});
				} catch (Exception e) {
					LogUtils.e("UserTask.storeValues threw and exception", e);
					return null;
				}
			}
		};
	}

	@Override
	protected List<UserJson> runTask(String sessionToken,
			Credentials credentials) throws WebServiceException,
			DataValidationException {
		RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(
				credentials, null, 10000,
				120000);
		// sessionToken serves as the base URL, and each endpoint name is appended to it.
		if (firstLogin) {// read the subscriptions only for first Login
			LogUtils.i("Fetching users subscriptions  for user "
					+ loggedInUserName + " from URL: " + sessionToken
					+ "subscriptions");
			List<UnitySubscriptions> unitySubscriptionsList = restTemplate
					.getForObject(sessionToken + "subscriptions",
							UnitySubscriptionsList.class);
			if (unitySubscriptionsList != null) {
				for (UnitySubscriptions unitySubscriptions : unitySubscriptionsList) {
					// A single "RM_ESSENTIALS" subscription aborts the task with an
					// RM_ESSENTIAL_ERROR that carries a localized message, and in that case
					// nothing is saved.
					if (unitySubscriptions.getInternalName() != null
							&& unitySubscriptions.getInternalName().equals(
									"RM_ESSENTIALS")) {
						throw new WebServiceException(
								WebServiceException.ErrorStatus.RM_ESSENTIAL_ERROR,
								new UiMessage(
										"",
										Platform.getInstance()
												.getString(
														R.string.essentials_user_error_message)),
								Platform.getInstance().getString(
										R.string.essentials_user_error_message),
								null);
					}
				}
			}
			saveSubscriptions(unitySubscriptionsList);
		}
		// Fetch users with OU details
		LogUtils.i("Fetching users from URL: " + sessionToken
				+ "useraccounts/");
		// Passed to getForObject as a URI template variable.
		long versionOfTheEndpoint = 3L;
		List<UserJson> userList = restTemplate.getForObject(sessionToken
				+ "useraccounts/", UserJson.UserJsonList.class, versionOfTheEndpoint);
		return userList;

	}

	private void saveSubscriptions(
			List<UnitySubscriptions> unitySubscriptionsList) {
		// Replaces all stored subscriptions with the fetched list; unlike the user rewrite, these
		// two calls are not wrapped in a transaction here.
		UnitySubscriptions.getTABLE().delete(false, "", null);
		UnitySubscriptions.getTABLE().bulkInsert(false, unitySubscriptionsList);
		LogUtils.i("user subscriptions fetch successful for user "
				+ loggedInUserName);
	}

	@Override
	public String getInitialMessage() {
		return Platform.getInstance().getString(
				R.string.ws_login_progress_message);
	}

	@Override
	protected boolean isPublishProgressEvents() {
		return publishProgressEvents;
	}

	@Override
	protected boolean isSticky() {
		return true;
	}

	/**
	 * An explicit technician flag from the server wins. Otherwise any role qualifies whose
	 * internal name contains ROLE_FIELD or ROLE_SUPERVISOR, such as "ROLE_FIELD_ENGINEER", or
	 * whose description equals "Technician" ignoring case.
	 */
	private static boolean isTechnician(UserJson user) {
		if (user.isTechnician() != null) {
			return user.isTechnician();
		}
		if (user.getRoles() == null) {
			return false;
		}
		for (Role role : user.getRoles()) {
			if (role.getInternalName().contains("ROLE_FIELD")
					|| role.getInternalName().contains("ROLE_SUPERVISOR")
					|| role.getDescription().equalsIgnoreCase("Technician")) {
				return true;
			}
		}
		return false;
	}
}
