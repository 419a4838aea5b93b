/*
 * Fetches one domain item classification by id from the data server and stores it through a
 * JsonDataStore built for a given user. runTask wraps the fetched object in a one-element list.
 * The store lambda drops RTU-coded entries when the user may not see the RTUs tab, deleting any
 * stored rows with those ids. It then inserts the rest and returns the inserted count as a string.
 * Progress events and stickiness are both switched off.
 */
package com.welvavex.unity.ws;

import android.util.Log;

import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.client.RestTemplate;

public class DomainItemClassificationTask extends JsonAsyncTask<DomainItemClassification> {

    /**
     * Appended to the URL path in runTask, so 7 gives ".../domainitemclassifications/7".
     */
    private final long domainItemClassificationId;

    public DomainItemClassificationTask(String taskName, long domainItemClassificationId, long userId) throws TaskCreateException {
        super(taskName, State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore(), createStore(userId));
        this.domainItemClassificationId = domainItemClassificationId;
    }

    /**
     * userId is captured by the lambda, so the RTU-tab check uses the user given at construction
     * whenever the store runs.
     */
    private static JsonDataStore<DomainItemClassification> createStore(long userId) {
        return (List<DomainItemClassification> newValues) -> {
            // The store returns null both for an empty list and when the insert below fails.
            if (newValues.isEmpty()) {
                LogUtils.e("Unexpected empty result from successful organisations task");
                return null;
            } else {
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("Retrieved details of " + newValues.size() + " domain item classification(s)");
                }
                try {

                    // Copied so that removeAll works on a mutable list owned by the store, leaving
                    // newValues untouched.
                    List<DomainItemClassification> classificationsToInsert = new ArrayList<>(newValues);

                    // if user does not have access to RTU tab then remove them from list to insert and delete any existing ones from SQLite DB
                    if (!ConfigData.shouldShowRtusTab(userId)) {
                        // Matches on short code; stored rows with the same ids are deleted so a
                        // user without tab access keeps no RTU classifications.
                        List<DomainItemClassification> classificationsToDelete = newValues.stream()
                                .filter(item -> item.getShortCode().equals(DomainItemClassification.ShortCodes.RTU.getShortCode()))
                                .collect(Collectors.toList());
                        classificationsToDelete.forEach(item -> DomainItemClassification.TABLE.delete(true, "id = ?", new String[]{String.valueOf(item.getId())}));
                        classificationsToInsert.removeAll(classificationsToDelete);
                    }

                    List<Long> ids = DomainItemClassification.insertAll(true, classificationsToInsert);
                    // The result is the number of ids returned by insertAll, so two inserted rows
                    // give "2".
                    return Integer.toString(ids.size());
                } catch (DataStoreException e) {
                    LogUtils.e("Couldn't insert Organisational Units to the db!", e);
                }
            }
            return null;
        };
    }

    @Override
    protected List<DomainItemClassification> runTask(String dataServiceUrl, Credentials credentials) throws WebServiceException, DataValidationException {
        String url = dataServiceUrl + "domainitemclassifications/" + domainItemClassificationId;
        LogUtils.w("Fetching domain item classifications from URL: " + url);
        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 120000);
        DomainItemClassification classification = restTemplate.getForObject(url, DomainItemClassification.class, 3L);
        // Arrays.asList gives a fixed-size list holding exactly the one fetched classification.
        return Arrays.asList(classification);
    }

    @Override
    protected boolean isPublishProgressEvents() {
        return false;
    }

    @Override
    protected boolean isSticky() {
        return false;
    }

    @Override
    public String getInitialMessage() {
        return Platform.getInstance().getString(R.string.ws_login_progress_message);
    }
}
