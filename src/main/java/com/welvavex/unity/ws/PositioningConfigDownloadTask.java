/*
 * Downloads positioning configurations for the current platform and stores them. runTask fetches
 * the "positioningconfigs" array through a JsonModelTask, with the platform id as a query
 * parameter. Each model is validated before the list is returned. The anonymous JsonDataStore then
 * saves the list with PositioningConfig.insertAll and turns the returned ids into a string.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.location.PositioningConfig;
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
 * Executes positioning config task
 */
public class PositioningConfigDownloadTask extends JsonAsyncTask<PositioningConfig> {

	public PositioningConfigDownloadTask(final String taskType, final TaskIdGenerator idProvider, final TaskResultStore<SimpleTaskResult> resultStore)
			throws TaskCreateException {
		super(taskType, idProvider, resultStore, new JsonDataStore<PositioningConfig>() {

			@Override
			public String storeValues(List<PositioningConfig> newValues) {
				List<Long> ids = null;
				try {
					ids = PositioningConfig.insertAll(true, newValues);
				} catch (DataStoreException e) {
					LogUtils.e("Error saving positioning configurations: " + e.getMessage(), e);
				}
				return StringUtils.longListToString(ids);
			}
		});
	}

	@Override
	protected List<PositioningConfig> runTask(final String url, final Credentials credentials) throws WebServiceException, DataValidationException {
		Map<String, String> queryParamMap = new HashMap<String, String>();
		// The numeric platform id limits the response to this platform's configurations.
		queryParamMap.put("platform", String.valueOf(Platform.getInstance().getPlatformName().getId()));
		JsonModelTask<PositioningConfig> task = new JsonModelTask<PositioningConfig>(PositioningConfig.class, taskName, url, "positioningconfigs", credentials);
		// Query parameters go in the first argument; the null and 0L are passed through unchanged.
		final List<PositioningConfig> models = task.getJsonArrayResponse(queryParamMap, null, 0L);
		for (IJsonObject model : models) {
			// Validation runs over the whole list before anything is stored.
			model.validate();
		}
		return models;
	}

}
