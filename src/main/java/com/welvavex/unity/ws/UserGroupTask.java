/*
 * Fetches the user groups from the data server's usergroups endpoint as a background JSON task and
 * stores the result through ConfigData. runTask makes the request and treats a 404 as an empty
 * list. The store built by createStore takes the list, inserts it, and returns the inserted ids as
 * a string, logging when the count differs.
 */
package com.welvavex.unity.ws;

import android.util.Log;

import com.welvavex.common.Platform;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.json.config.UserGroup;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class UserGroupTask extends JsonAsyncTask<UserGroup> {

    /**
     * Registers under the name "UserGroup" with State's task id generator and result store; the
     * JSON store is built before the superclass receives it.
     */
    public UserGroupTask() throws TaskCreateException {
        super("UserGroup", State.getInstance().getTaskIdGenerator(),
                State.getInstance().getTaskResultStore(),
                createStore());
    }

    private static JsonDataStore<UserGroup> createStore() {

        return new JsonDataStore<UserGroup>() {
            @Override
            public String storeValues(List<UserGroup> newValues) {
                // An empty list stores nothing and yields null instead of an id string.
                if (newValues.isEmpty()) {
                    LogUtils.e("Unexpected empty result from successful user group task");
                    return null;
                }
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("Retrieved details of " + newValues.size() + " user groups");
                }
                // Ok - insert into the config data as well.
                final Set<Long> ids = ConfigData.insertUserGroups(true, newValues);
                if (ids.size() != newValues.size()) {
                    LogUtils.e("DB error inserting user groups. " + newValues.size() + " expected but " + ids.size() + " added");
                }
                return StringUtils.longListToString(ids);
            }
        };
    }

    @Override
    protected List<UserGroup> runTask(String dataServiceUrl, Credentials credentials)
            throws WebServiceException, DataValidationException {
        final String url = dataServiceUrl + "usergroups/";
        LogUtils.w("Fetching user groups from URL: " + url);
        // The template is built from the task's credentials, so the request is sent authenticated.
        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 120000);
        try {
            return restTemplate.getForObject(url, UserGroup.UserGroupList.class, 3L);
        } catch (HttpClientErrorException hcee) {
            // Only a 404 is swallowed, and it becomes an empty list. Other client errors are
            // rethrown, and server errors are not caught here at all.
            if (hcee.getStatusCode() == HttpStatus.NOT_FOUND) {
                LogUtils.i("Looks like old server which doesn't support user groups, ignoring 404 for /usergroups endpoint.");
            } else {
                throw hcee;
            }
        }
        // Reached only after a swallowed 404, since a successful call returns directly.
        return new ArrayList<>();
    }

    @Override
    public String getInitialMessage() {
        return Platform.getInstance().getString(R.string.ws_usergroups);
    }

    @Override
    protected boolean isSticky() {
        return false;
    }

    @Override
    protected boolean isPublishProgressEvents() {
        return false;
    }

}
