/*
 * Downloads the scripts of one script chain and stores them against that chain. runTask requests
 * "scripts/scriptChain=" plus the chain id with no query parameters, and validates each model. The
 * anonymous store inserts the scripts with the chain id, then returns the new ids as a string.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.model.config.Script;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.List;

/**
 * Executes script download task
 */
public class ScriptDownloadTask extends JsonAsyncTask<Script> {

	/**
	 * Used in the request path; the store reads the constructor parameter instead.
	 */
	private final long scriptChainId;

	public ScriptDownloadTask(final String taskType, final TaskIdGenerator idProvider, final TaskResultStore<SimpleTaskResult> resultStore, final long scriptChainId) throws TaskCreateException {
		// The anonymous store captures the scriptChainId parameter, because this.scriptChainId is
		// only assigned after super returns.
		super(taskType, idProvider, resultStore, new JsonDataStore<Script>() {

			@Override
			public String storeValues(List<Script> newValues) {
				List<Long> ids = null;
				try {
					ids = Script.insertAll(true, newValues, scriptChainId);
				} catch (DataStoreException e) {
					LogUtils.e("Error saving positioning configurations: " + e.getMessage(), e);
				}
				return StringUtils.longListToString(ids);
			}
		});
		this.scriptChainId = scriptChainId;
	}

	@Override
	protected List<Script> runTask(final String url, final Credentials credentials) throws WebServiceException, DataValidationException {
		// The chain id is part of the path itself, so no query map is passed below.
		JsonModelTask<Script> task = new JsonModelTask<Script>(Script.class, taskName, url, "scripts/scriptChain=" + scriptChainId, credentials);
		final List<Script> models = task.getJsonArrayResponse(null, null, 0L);
		for (IJsonObject model : models) {
			model.validate();
		}
		return models;
	}

}
