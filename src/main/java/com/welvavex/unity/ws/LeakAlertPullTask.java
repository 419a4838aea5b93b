/*
 * Downloads leak alerts from an external endpoint and replaces the stored leak alerts with them as
 * domain items. The endpoint comes from the global parameter EXTERNAL_DOMAIN_ITEMS_URL. runTask
 * POSTs an empty body with a JSON Accept header to that value plus "/leakmanageralerts", and
 * passes an HTTP 200 body to save. save converts the alerts with the public static converter,
 * deletes the existing leak alerts, then inserts each item. The converter reads the same parameter
 * again, so every item is tagged with the URL it came from.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.work.LeakAlertResponseJson;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LeakAlertPullTask extends Task<SimpleTaskResult> {

    /**
     * User whose global parameters supply the endpoint, both here and in the converter.
     */
    private final long userId;

    public LeakAlertPullTask(long userId) throws TaskCreateException {
        super("Leak Alerts Download", State.getInstance()
                .getTaskIdGenerator(), State.getInstance().getTaskResultStore());
        this.userId = userId;

    }

    @Override
    protected SimpleTaskResult runTask() {

        // A null result means no endpoint is configured, so no request is sent and the task
        // reports FAILURE.
        final GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false, userId, "EXTERNAL_DOMAIN_ITEMS_URL");

        if (globalParameterData != null) {
            // Prepare acceptable media type
            RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(State.getInstance().getCredentials(), null, 10000, 120000);
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.add("Accept", "application/json;");
            // Populate the headers in an HttpEntity object to use for the request
            HttpEntity<?> requestEntity = new HttpEntity<Object>(null, requestHeaders);
            // Send the request
            ResponseEntity<LeakAlertResponseJson.LeakAlertResponseJsonList> response = restTemplate.exchange(globalParameterData.getVal() + "/leakmanageralerts", HttpMethod.POST, requestEntity, LeakAlertResponseJson.LeakAlertResponseJsonList.class);
            // Any status other than 200 falls through to FAILURE without touching stored data.
            if (response.getStatusCode() == HttpStatus.OK) {
                return save(response.getBody());
            }
        }
        return SimpleTaskResult.FAILURE;
    }

    /**
     * Precondition: the global parameter must exist, because its value is read without a null
     * check. Alerts whose work order type is still unknown after the fallback are logged and left
     * out, so the result can be shorter than the response.
     */
    public static List<DomainItem> convertLeakAlertsToDomainItems(long userId, final LeakAlertResponseJson.LeakAlertResponseJsonList response) {
        LogUtils.i("Converting leak Alerts to domain items: " + response.size());
        List<DomainItem> domainItems = new ArrayList<DomainItem>();
        final GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false, userId, "EXTERNAL_DOMAIN_ITEMS_URL");
        final String externalDomainItemUrl = globalParameterData.getVal() + "/leakmanageralerts";
        for (LeakAlertResponseJson leakAlert : response) {
            // The work order type value must be present and deserialised as an Integer, or the
            // cast or unboxing throws.
            Long workorderTypeId = ((Integer) leakAlert.getValues().get(DomainItem.Property.workOrderType.name)).longValue();
            WorkOrderTypeData wot = ConfigData.getWorkOrderType(workorderTypeId);
            if (wot == null) {
                // Unknown type ids fall back to the type described as "Leak"; if that is also
                // missing, the id stays null.
                workorderTypeId = ConfigData.queryWorkOrderTypeIdForDescription("Leak");
            }
            AddressData addressData = new AddressData();
            addressData.setServerId(null);
            addressData.setId(-1L);

            String geom = (String) leakAlert.getValues().get("geometry");
            // When the string contains a colon, everything after the first colon goes to the
            // parser.
            final String[] split = geom.split(":", 2);
            if(split.length > 1) {
                geom = split[1];
            }
            final MapGeometry geometry = MapGeometry.parseJsonGeometry(geom);

            if (workorderTypeId != null) {
                String domainItemId = String.valueOf(leakAlert.getValues().get("id"));
                // Reusing the id of an item with the same related id and URL keeps a re-downloaded
                // alert's identity; new alerts take the next sequence value.
                DomainItem existingDomainItem = DomainItem.findByRelatedIdAndBaseUrl(domainItemId, externalDomainItemUrl);
                DomainItem domainItem = new DomainItem(existingDomainItem != null ? existingDomainItem.getId() : Sequence.getNextVal(), null, geometry, workorderTypeId
                        , (String) leakAlert.getValues().get("externalId"), leakAlert.getValues());
                domainItem.setAddressData(addressData);
                domainItem.setExternalDomainItemId(String.valueOf(domainItemId));
                domainItem.setExternalDomainItemURL(externalDomainItemUrl);
                // The status value is cast to Integer the same way, so it must be present.
                domainItem.setWorkOrderStatusId(Long.valueOf((Integer) leakAlert.getValues().get(DomainItem.Property.workOrderStatus.name)));
                domainItems.add(domainItem);

            } else {
                LogUtils.wt("Could not find work order type for leak alert");
            }
        }
        return domainItems;

    }

    /**
     * A null body is a failure and leaves stored alerts untouched. One failed insert marks the
     * result FAILURE, but the remaining items are still inserted.
     */
    private SimpleTaskResult save(LeakAlertResponseJson.LeakAlertResponseJsonList response) {
        boolean hasError = false;
        if (response == null) {
            LogUtils.e("Unexpected empty result from successful Leak alert site pull");
            return SimpleTaskResult.FAILURE;
        }
        List<DomainItem> domainItems = convertLeakAlertsToDomainItems(userId, response);
        // Deletion runs only after conversion has succeeded, so a conversion exception leaves the
        // previous alerts in place.
        WorkData.deleteLeakAlerts();
        for (DomainItem domainItem : domainItems) {
            if (!WorkData.insertWorkOrder(domainItem)) {
                hasError = true;
            }
        }
        return hasError ? SimpleTaskResult.FAILURE : SimpleTaskResult.SUCCESS;
    }
}
