/*
 * Fetches organisational units with a GET request and saves them. runTask requests the unit list
 * from the base URL plus "organisationalunits/". The store inserts the units and reports how many
 * were saved. The overrides set a login progress message and turn off stickiness and progress
 * events.
 */
package com.welvavex.unity.ws;

import android.util.Log;

import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.json.config.OrganisationalUnit;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.List;

import org.springframework.web.client.RestTemplate;

public class OrganisationalUnitTask extends JsonAsyncTask<OrganisationalUnit> {

    public OrganisationalUnitTask() throws TaskCreateException {
        super("OrganisationalUnit", State.getInstance().getTaskIdGenerator(),
                State.getInstance().getTaskResultStore(), createStore());

    }

    private static JsonDataStore<OrganisationalUnit> createStore() {

        final JsonDataStore<OrganisationalUnit> store = new JsonDataStore<OrganisationalUnit>() {

            @Override
            public String storeValues(final List<OrganisationalUnit> newValues) {
                // An empty list is logged as an error and yields null, the same result as a failed
                // insert.
                if (newValues.isEmpty()) {
                    LogUtils.e("Unexpected empty result from successful organisations task");
                } else {
                    if (LogUtils.isLoggable(Log.DEBUG)) {
                        LogUtils.d("Retrieved details of " + newValues.size() + " organisations");
                    }

                    try {
                        // The first argument is false here, unlike the true passed by the other
                        // download tasks.
                        List<Long> savedResults = OrganisationalUnit.insertAll(false, newValues);
                        // The result is the saved count, for example 4 saved rows give "4".
                        return Integer.toString(savedResults.size());
                    } catch (DataStoreException e) {
                        LogUtils.e("Couldn't insert Organisational Units to the db!", e);
                    }
                }
                return null;
            }
        };

        return store;
    }

    @Override
    protected List<OrganisationalUnit> runTask(final String url, final Credentials credentials) throws WebServiceException,
            DataValidationException {

        // The base URL is joined with no separator, so it must end with a slash: "base/" becomes
        // "base/organisationalunits/".
        String urlWithParams = url + "organisationalunits/";
        LogUtils.w("Fetching organisational units from URL: " + urlWithParams);

        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 120000);

        // 3L is passed as a URI variable to getForObject.
        return restTemplate.getForObject(urlWithParams, OrganisationalUnit.OrganisationalUnitList.class, 3L);

    }

    @Override
    public String getInitialMessage() {
        // Shows the login progress text, not a download message.
        return Platform.getInstance().getString(R.string.ws_login_progress_message);
    }

    @Override
    protected boolean isSticky() {
        return false;
    };

    @Override
    protected boolean isPublishProgressEvents() {
        return false;
    };
}
