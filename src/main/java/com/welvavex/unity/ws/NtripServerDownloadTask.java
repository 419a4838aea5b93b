/*
 * Downloads NTRIP server definitions for the current platform and stores them. runTask fetches the
 * "ntripservers" array through a JsonModelTask, filtered by the platform id, and validates each
 * model before returning the list. The anonymous JsonDataStore then inserts the list with
 * NtripServer.insertAll and returns the resulting ids as a string.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.location.NtripServer;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes ntripserver task
 */
public class NtripServerDownloadTask extends JsonAsyncTask<NtripServer> {

	public NtripServerDownloadTask(final String taskType, final TaskIdGenerator idProvider, final TaskResultStore<SimpleTaskResult> resultStore)
			throws TaskCreateException {
		// The store runs after runTask has returned the validated list.
		super(taskType, idProvider, resultStore, new JsonDataStore<NtripServer>() {
			@Override
			public String storeValues(List<NtripServer> newValues) {
				List<Long> ids = null;
				try {
					ids = NtripServer.insertAll(true, newValues);
				} catch (DataStoreException e) {
					LogUtils.e("Error saving positioning configurations: " + e.getMessage(), e);
				}
				return StringUtils.longListToString(ids);
			}
		});
	}

	@Override
	protected List<NtripServer> runTask(final String url, final Credentials credentials) throws WebServiceException, DataValidationException {
		Map<String, String> queryParamMap = new HashMap<String, String>();
		// The platform is sent as its numeric id, not its name.
		queryParamMap.put("platform", String.valueOf(Platform.getInstance().getPlatformName().getId()));
		JsonModelTask<NtripServer> task = new JsonModelTask<NtripServer>(NtripServer.class, taskName, url, "ntripservers", credentials);
		final List<NtripServer> models = task.getJsonArrayResponse(queryParamMap, null, 0L);
		for (IJsonObject model : models) {
			// Every model is validated before the list is handed back for storage.
			model.validate();
		}
		return models;
	}

}
