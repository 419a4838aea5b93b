/*
 * Downloads Telog sites with their linked groups from the TWA server and reconciles them with the
 * locally stored site work orders. runTask fetches the site list and passes the body to save. save
 * converts each site into a DomainItem through the conversion methods and tags each one with its
 * group ids. It then updates, deletes and inserts work orders inside one transaction on config.db.
 * The static conversion and group-mapping methods are public, so other callers can turn Telog
 * sites into DomainItems without running the task.
 */
package com.welvavex.unity.ws;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.work.telog.TelogGroup;
import com.welvavex.unity.json.work.telog.TelogIncludeResponse;
import com.welvavex.unity.json.work.telog.TelogLinkedRelations;
import com.welvavex.unity.json.work.telog.TelogSite;
import com.welvavex.unity.location.BaseLocationUtils;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Performs a download of Telog sites and stores them as work orders using the Telog Site Type,
 * linked to their external Telog id and URL.
 */
public class TelogSitePullTask extends Task<SimpleTaskResult> {

    /**
     * userId selects whose TELOG_DHS_TWA_URL global parameter gives the server base URL; subTenant
     * is stamped on every converted site and passed to the cleanup step in save.
     */
    private final long userId;
    private final Long subTenant;


    public TelogSitePullTask(long userId, Long subTenant) throws TaskCreateException {
        super("Telog Site Download", State.getInstance().getTaskIdGenerator(),
                State.getInstance().getTaskResultStore());
        this.userId = userId;
        this.subTenant = subTenant;
    }

    /**
     * Runs a single GET against the sites endpoint and hands only an HTTP 200 body on to save; any
     * other status returns FAILURE without touching the database.
     */
    @Override
    protected SimpleTaskResult runTask() {
        GlobalParameterData twaUrlParam =
                ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");
        RestTemplate restTemplate =
                HttpWebServiceTask.getRestTemplate(State.getInstance().getCredentials(), null, 10000,
                        120000);

        HttpHeaders headers = new HttpHeaders();
        // The include format, together with include=groups, makes the body carry the linked group
        // relations next to the site data, which save needs for mapGroupsToSites.
        headers.add("Accept", "application/json;format=include");
        HttpEntity entity = new HttpEntity(null, headers);

        ResponseEntity<TelogIncludeResponse.TelogIncludeSiteResponse> response =
                restTemplate.exchange(twaUrlParam.getVal() + "/api/sites?include=groups", HttpMethod.GET, entity,
                        TelogIncludeResponse.TelogIncludeSiteResponse.class);
        if (response.getStatusCode() == HttpStatus.OK) {
            return save(response.getBody());
        } else {
            return SimpleTaskResult.FAILURE;
        }
    }

    //Overloaded method to convert a single site.
    public static DomainItem convertSiteToDomainItem(long userId, Long subTenant, TelogSite site) {
        // Runs both config lookups for a single site; when converting many sites,
        // convertSitesToDomainItems is cheaper because it does these lookups once.
        GlobalParameterData twaUrlParam =
                ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");
        String baseUrl = twaUrlParam.getVal() + "/api/sites/";
        Long workOrderTypeId = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type");
        return convertSiteToDomainItem(baseUrl, workOrderTypeId, subTenant, site);

    }

    //Overloaded method that allows for converting multiple sites without repeating config queries.
    public static List<DomainItem> convertSitesToDomainItems(long userId, Long subTenant, List<TelogSite> sites) {
        // The URL lookup and type lookup run once, and their results are shared by every site in
        // the loop.
        LogUtils.i("Converting telog sites to domain items: " + sites.size());
        List<DomainItem> domainItems = new ArrayList<>();

        GlobalParameterData twaUrlParam =
                ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");
        String baseUrl = twaUrlParam.getVal() + "/api/sites/";
        Long workOrderTypeId = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type");

        // Sites whose conversion returns null are dropped, so the result can be shorter than the
        // input; if the type lookup fails, every site returns null and the list is empty.
        for (TelogSite site : sites) {
            DomainItem domainItem = convertSiteToDomainItem(baseUrl, workOrderTypeId, subTenant,site);
            if (null != domainItem) {
                domainItems.add(domainItem);
            }
        }
        return domainItems;
    }

    /**
     * Builds one DomainItem from a site, or returns null after logging when workOrderTypeId is
     * null. The result is keyed by baseUrl plus the site id.
     */
    public static DomainItem convertSiteToDomainItem(String baseUrl, Long workOrderTypeId, Long subTenant, TelogSite site) {
        // A missing coordinate becomes 0, while a present but non-numeric string makes
        // Double.parseDouble throw NumberFormatException.
        double x = (site.getX() != null ? Double.parseDouble(site.getX()) : 0);
        double y = (site.getY() != null ? Double.parseDouble(site.getY()) : 0);
        SpatialReference spatialReference = null;
        // The pk_telog_wkid preference, when set, must parse as an integer WKID. When it is
        // absent, the point falls back to the internal spatial reference.
        String wkid = PrefUtils.getInstance().getStringPref(State.Prefs.pk_telog_wkid.name(), null);
        if(wkid != null) {
            spatialReference = SpatialReference.create(Integer.parseInt(wkid));
        }

        MapGeometry mapGeometry = MapGeometry.create(new Point(x, y), (spatialReference == null ? BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE : spatialReference));
        AddressData addressData = new AddressData();
        addressData.setServerId(null);
        addressData.setId(-1L);

        if (null != workOrderTypeId) {
            String id = String.valueOf(site.getId());
            // An item already stored under this id and base URL keeps its local id, so repeated
            // pulls of the same site reuse it; otherwise a new sequence value is taken.
            DomainItem findLastDomainItem = DomainItem.findByRelatedIdAndBaseUrl(id, baseUrl);
            ObjectMapper obMapper = JsonUtils.getSharedObjectMapper();
            // Jackson turns all the site's serialized properties into the item's value map, so
            // get("id") and get("status") below read the site's own JSON fields.
            HashMap<String, Object> values = obMapper.convertValue(site, StringObjectMap.class);
            DomainItem domainItem = new DomainItem(
                    (findLastDomainItem != null ? findLastDomainItem.getId() : Sequence.getNextVal()),
                    null, mapGeometry, workOrderTypeId, site.getName(), values);
            domainItem.setAddressData(addressData);
            domainItem.setNotes(site.getNotes());
            domainItem.setExternalDomainItemId(String.valueOf(id));
            domainItem.setExternalDomainItemURL(baseUrl);
            domainItem.setRelatedItemType("Classification:" + DomainItemClassification.ShortCodes.TMO.getShortCode());
            domainItem.setRelatedItemId1(domainItem.getExternalDomainItemId());
            domainItem.set("telogId", domainItem.get("id"));
            domainItem.setNotes(site.getNotes());
            domainItem.setWorkOrderStatusId(-1L);
            domainItem.setSubTenant(subTenant);
            String status = (String) values.get("status");
            // An in-service site whose alarmActive value is Boolean TRUE is stored with the
            // in-alarm status. Every other status, including null, is stored unchanged.
            if(TelogRTUPullTask.Site_Status_InService.equals(status) && Boolean.TRUE.equals(values.get("alarmActive"))){
                status = TelogRTUPullTask.Site_Status_InAlarm;
            }
            domainItem.set("status", status);
            return domainItem;
        } else {
            LogUtils.wt("Could not find work order type for telog with name Telog Site Type, not storing telog site.");
        }
        return null;
    }

    /**
     * This concrete, non-generic subclass gives convertValue a class literal whose key and value
     * types are fixed as String and Object.
     */
    private static class StringObjectMap extends HashMap<String, Object> {
    }

    /**
     * A null body is treated as a failure. Otherwise the downloaded sites are converted and tagged
     * with groups before the transaction starts, so conversion errors surface outside it.
     */
    private SimpleTaskResult save(TelogIncludeResponse.TelogIncludeSiteResponse response) {
        if (response == null) {
            LogUtils.e("Unexpected empty result from successful telog site pull");
            return SimpleTaskResult.FAILURE;
        }

        List<DomainItem> domainItems = convertSitesToDomainItems(userId, subTenant, response.getData());
        mapGroupsToSites(domainItems, response.getLinked().getGroups());
        try {
            // The new-sync check is read before the transaction, and the lambda uses the captured
            // value.
            boolean isNewTelogSync = TelogSyncTaskCheck.INSTANCE.isNewTelogSync();
            return DatabaseManager.getInstance().callInTransactionOnDatabases(Collections.singletonList("config.db"), () -> {
                boolean failure = false;
                // Only on a new Telog sync, deleteOtherSubTenantByType runs with this subTenant
                // and the site work order type before existing sites are compared.
                if (isNewTelogSync) {
                    long workOrderTypeId = TelogRTUPullTask.getSiteWorkOrderTypeId();
                    DomainItem.deleteOtherSubTenantByType(subTenant, workOrderTypeId);
                }

                //Get sites to be saved.
                Map<String, DomainItem> newTelogSites = new HashMap<>();
                // Sites are keyed by external Telog id; if the download repeats an id, the later
                // site replaces the earlier one.
                for (DomainItem site : domainItems) {
                    newTelogSites.put(site.getExternalDomainItemId(), site);
                }
                //calculate sites that we need to delete.
                Map<String, DomainItem> existingSites = WorkData.getTelogSiteDomainItems();
                // Each stored site that appears in the download is updated under its old record
                // id. Each stored site that does not appear loses its attachments and its work
                // order.
                for (Map.Entry<String, DomainItem> existingEntry : existingSites.entrySet()) {
                    if (newTelogSites.containsKey(existingEntry.getKey())) {
                        DomainItem site = newTelogSites.get(existingEntry.getKey());
                        //keep the old record id, this will update instead of inserting.
                        site.setId(existingEntry.getValue().getId());
                        if (!WorkData.updateWorkOrder(site)) {
                            //mark failure if we could not update that site.
                            failure = true;
                        }
                        // Removing matched entries leaves only sites with no stored counterpart,
                        // which the following loop inserts.
                        newTelogSites.remove(existingEntry.getKey());
                    } else {
                        //delete the site's attachments
                        AttachmentData.delete(existingEntry.getValue().getId(), BaseDomainItem.Status.COMPLETE);
                        if (!WorkData.deleteWorkOrder(existingEntry.getValue().getId())) {
                            //mark failure if we could not delete the site.
                            failure = true;
                        }
                    }
                }
                //add the new sites.
                for (Map.Entry<String, DomainItem> newEntry : newTelogSites.entrySet()) {
                    // Whatever remains in the map is a site not stored before, so it is inserted.
                    if (!WorkData.insertWorkOrder(newEntry.getValue())) {
                        //mark failure if we could not insert that site.
                        failure = true;
                    }
                }
                // A failed update, delete or insert does not stop the loops. Every operation is
                // attempted, and the task reports FAILURE if any one of them failed.
                return (failure ? SimpleTaskResult.FAILURE : SimpleTaskResult.SUCCESS);
            });
        } catch (Exception e) {
            // Any exception thrown from the transaction is logged and turned into FAILURE rather
            // than propagated.
            LogUtils.e("Failed to save telog sites to database.", e);
            return SimpleTaskResult.FAILURE;
        }
    }

    /**
     * Links sites to groups by storing the ids of their related groups as a JSON array in the site's group field.
     */
    public static void mapGroupsToSites(Collection<DomainItem> domainItems, TelogLinkedRelations<TelogGroup> groupsLinkedRelation) {
        // The first relation key names the site field whose value, converted to a string, is
        // looked up in the relations map to get that site's group UUIDs.
        String columnName = groupsLinkedRelation.getRelationKeys().get(0);
        for (DomainItem site : domainItems) {
            Object groupField = site.get(columnName);
            List<String> relatedGroupUUIDs = groupsLinkedRelation.getRelations().get(String.valueOf(groupField));
            // Sites with no related UUIDs keep their existing group value untouched.
            if (relatedGroupUUIDs != null && !relatedGroupUUIDs.isEmpty()) {
                // Builds a JSON array of group ids, skipping UUIDs that have no group model. For
                // example, UUIDs a and b mapping to groups with ids 5 and 7 give "[5,7]". If no
                // UUID resolves to a group, the last character is still '[', so nothing is trimmed
                // and the result is "[]".
                StringBuilder groupIdJson = new StringBuilder("[");
                for (String uuid : relatedGroupUUIDs) {
                    TelogGroup group = groupsLinkedRelation.getModels().get(uuid);
                    if (group != null) {
                        groupIdJson.append(group.getId()).append(",");
                    } else {
                        LogUtils.i("Missing group data for group id" + uuid);
                    }
                }
                //drop the trailing separator, if any group was appended
                if (groupIdJson.charAt(groupIdJson.length() - 1) == ',') {
                    groupIdJson.deleteCharAt(groupIdJson.length() - 1);
                }
                groupIdJson.append("]");
                site.set("group", groupIdJson.toString());
            }
        }
    }

}
