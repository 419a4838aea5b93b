/*
 * Fetches attachment metadata for one historic form from the "attachments" endpoint and passes the
 * parsed list to a store lambda that saves it through SyncServiceKt.instance. The lambda turns the
 * returned form ids into a string with StringUtils.longListToString. On either caught exception it
 * logs the error and converts the empty list instead. Progress events are published and the task
 * is sticky.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.json.work.AvailableAttachmentJson;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoricFormAttachmentTask extends JsonAsyncTask<AvailableAttachmentJson> {
    /**
     * Stays null until the constructor assigns it; runTask sends it through String.valueOf, so a
     * null id becomes the query value "null".
     */
    private Long formId = null;

    public Long getFormId() {
        return formId;
    }

    public HistoricFormAttachmentTask(Long formId) throws TaskCreateException {
        super("HistoricFormsAttachmentMetaData", State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore(),(List<AvailableAttachmentJson> newValues)->{
            List<Long> formIds = new ArrayList<Long>();
            try{
                formIds = SyncServiceKt.instance.storeAwsAttachmentMetaData(newValues, true);
            }catch(IllegalArgumentException iae){
                LogUtils.e("Failed to save attachment from server: " + iae.getMessage(), iae);
            }catch(DataStoreException e){
                LogUtils.e("Failed to save attachment: " + e.getMessage(), e);
            }
            return StringUtils.longListToString(formIds);
        });
        this.formId=formId;
    }

    @Override
    protected List<AvailableAttachmentJson> runTask(String dataServiceUrl, Credentials credentials) throws WebServiceException, DataValidationException {
        LogUtils.w("Fetching org from URL: " + dataServiceUrl);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("formId", String.valueOf(formId));
        JsonModelTask<AvailableAttachmentJson> task = new JsonModelTask<AvailableAttachmentJson>(AvailableAttachmentJson.class, "HistoricFormsAttachmentMetaData", dataServiceUrl, "attachments", credentials);
        // The form id is the only query parameter, and the response is parsed as a JSON array of
        // AvailableAttachmentJson.
        return task.getJsonArrayResponse(queryParams, null, 0L);
    }

    @Override
    protected boolean isPublishProgressEvents() {
        return true;
    }

    @Override
    protected boolean isSticky() {
        return true;
    }

}
