/*
 * Downloads every recorder (RTU) from the recorder web service named by the TELOG_DHS_TWA_URL
 * global parameter and rebuilds the local RTU work orders, site links and channel configuration
 * from the result. runTask issues one GET that asks for linked assignments, batteries, config
 * options and channels, then hands the body to save. save calls convertRTUsToDomainItems, which
 * turns each recorder into a DomainItem and, through relateSiteAndRTU, fills the caller's lists of
 * touched sites and two-way relationships. The work order type ids are cached in static fields
 * that the constructor clears and the getters fill on first use.
 */
package com.welvavex.unity.ws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.forms.attributetype.TypeDate;
import com.welvavex.unity.json.work.telog.TelogActiveRecorderAssignments;
import com.welvavex.unity.json.work.telog.TelogIncludeResponse;
import com.welvavex.unity.json.work.telog.TelogRecorder;
import com.welvavex.unity.json.work.telog.TelogSite;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.ws.telog.TelogBattery;
import com.welvavex.unity.ws.telog.TelogChannel;
import com.welvavex.unity.ws.telog.TelogChannelConfig;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import java.util.ArrayList;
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
 * Runs as a background task whose result is SUCCESS only when the fetch succeeds and every RTU
 * work order insert succeeds.
 */
public class TelogRTUPullTask extends Task<SimpleTaskResult> {
    /**
     * User whose global parameters give the service base URL.
     */
    private final long userId;
    /**
     * Lazily filled caches shared by all instances and by the static helpers; null means "look up
     * again on the next call".
     */
    private static Long siteWorkOrderTypeId;
    private static Long rtuWorkOrderTypeId;

    public static String Site_Status_InService = "In Service";
    public static String Site_Status_InAlarm = "In Alarm";
    public static String Site_Status_Out_Of_Service = "Out Of Service";

    public TelogRTUPullTask(long userId) throws TaskCreateException {
        super("Telog RTU Download", State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore());

        this.userId = userId;

        // Clearing the static caches makes each new task re-read the work order types, so a
        // configuration change is picked up by the next pull.
        rtuWorkOrderTypeId = null;
        siteWorkOrderTypeId = null;
    }

    /**
     * Finds the RTU classification by short code and takes the work order type configured for it;
     * if the classification is absent the cache stays null and every call repeats the lookup, and
     * callers treat null as "no RTU type".
     */
    public static Long getRtuWorkOrderTypeId() {
        if (rtuWorkOrderTypeId == null) {
            DomainItemClassification rtuClassification = DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.RTU.getShortCode());
            if (rtuClassification != null) {
                WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(rtuClassification.getId());
                rtuWorkOrderTypeId = workOrderTypeData.getId();
            }
        }
        return rtuWorkOrderTypeId;
    }

    /**
     * Looks the site type up by its description text, so renaming that work order type in
     * configuration changes what this returns.
     */
    public static Long getSiteWorkOrderTypeId() {
        if (siteWorkOrderTypeId == null) {
            siteWorkOrderTypeId = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type");
        }
        return siteWorkOrderTypeId;
    }

    /**
     * Fetches all recorders in one request and saves them; any status other than 200 OK yields
     * FAILURE without touching local data.
     */
    @Override
    protected SimpleTaskResult runTask() {
        // The parameter's value is the service root; the recorder path and include list are
        // appended to it below.
        GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");
        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(State.getInstance().getCredentials(), null, 10 * 1000, 2 * 60 * 1000);


        // Create a new HttpEntity
        HttpHeaders httpHeaders = new HttpHeaders();
        // The format=include media type parameter is sent with the include query so the linked
        // models come back in the response's linked section, keyed by id with per-recorder
        // relation lists.
        httpHeaders.add(HttpHeaders.ACCEPT, "application/json;format=include");
        HttpEntity<?> httpEntity = new HttpEntity(null, httpHeaders);

        // The include list decides which linked sections convertRTUsToDomainItems and save can
        // read; removing an entry leaves that section's models without data.
        ResponseEntity<TelogIncludeResponse.TelogIncludeRTUResponse> response = restTemplate.exchange(
                globalParameterData.getVal() + "/api/recorders?include=activerecorderassignments,batteries,configoptions,channels",
                HttpMethod.GET,
                httpEntity,
                TelogIncludeResponse.TelogIncludeRTUResponse.class);

        // Only the body of a 200 response is saved; save itself rejects a null body.
        if (response.getStatusCode() == HttpStatus.OK) {
            return save(response.getBody());
        }

        return SimpleTaskResult.FAILURE;
    }

    /**
     * Maps a base work order status and the two dormant flags to a combined status id: 76 selects
     * the AVAILABLE family and any other value the INSTALLED family, and within a family isDormant
     * wins over enableDormantMode. For example (75, false, true) gives INSTALLED_DORMANT_PENDING.
     * All three arguments are unboxed, so none may be null.
     */
    public static Long getRtuStatusWithDormantModeState(Long rtuStatus, Boolean isDormant, Boolean enableDormantMode) {
        if (rtuStatus.equals(76L)) {
            if (isDormant) {
                return BaseDomainItem.RtuStatusWithDormantModeState.AVAILABLE_DORMANT.getId();
            } else if (enableDormantMode) {
                return BaseDomainItem.RtuStatusWithDormantModeState.AVAILABLE_DORMANT_PENDING.getId();
            } else {
                return BaseDomainItem.RtuStatusWithDormantModeState.AVAILABLE.getId();
            }
        } else {
            if (isDormant) {
                return BaseDomainItem.RtuStatusWithDormantModeState.INSTALLED_DORMANT.getId();
            } else if (enableDormantMode) {
                return BaseDomainItem.RtuStatusWithDormantModeState.INSTALLED_DORMANT_PENDING.getId();
            } else {
                return BaseDomainItem.RtuStatusWithDormantModeState.INSTALLED.getId();
            }
        }
    }

    /**
     * Converts recorders to RTU domain items, appending to updatedSiteDomainItems each site an RTU
     * is assigned to and to domainItemRelationshipList two relationships per such pair. It accepts
     * a list response or a single-recorder response; any other subtype yields an empty list. If no
     * RTU work order type can be found, each recorder is skipped with a warning.
     */
    public static List<DomainItem> convertRTUsToDomainItems(
            Long userId,
            TelogIncludeResponse rtuResult,
            List<DomainItem> updatedSiteDomainItems,
            List<DomainItemRelationship> domainItemRelationshipList) {
        List<TelogRecorder> localRTUs = new ArrayList<>();

        if (rtuResult instanceof TelogIncludeResponse.TelogIncludeRTUResponse) {
            localRTUs = ((TelogIncludeResponse.TelogIncludeRTUResponse) rtuResult).getData();
            LogUtils.i("Converting telog rtus to domain items: " + ((TelogIncludeResponse.TelogIncludeRTUResponse) rtuResult).getData().size());
        } else if (rtuResult instanceof TelogIncludeResponse.TelogSingleIncludeRecorderResponse) {
            localRTUs.add(((TelogIncludeResponse.TelogSingleIncludeRecorderResponse) rtuResult).getData());
        }

        List<DomainItem> domainItems = new ArrayList<DomainItem>();

        // The same base URL doubles as the key namespace: existing items are matched by their
        // external id together with the recorder or site URL prefix built here.
        GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");

        String relatedBaseUrl = globalParameterData.getVal() + "/api/recorders/";
        String relatedSiteBaseUrl = globalParameterData.getVal() + "/api/sites/";

        for (TelogRecorder telogRTU : localRTUs) {

            // Each RTU gets a fresh, unsaved address placeholder, marked by the -1 id and null
            // server id.
            AddressData addressData = new AddressData();
            addressData.setServerId(null);
            addressData.setId(-1l);

            if (TelogRTUPullTask.getRtuWorkOrderTypeId() != null) {
                String telogId = telogRTU.getId();
                // Reusing the local id of an item already stored for this recorder keeps ids
                // stable across pulls; only recorders not seen before draw a new sequence value.
                DomainItem oldDomainItem = DomainItem.findByRelatedIdAndBaseUrl(telogId, relatedBaseUrl);
                long rtuId = oldDomainItem != null ? oldDomainItem.getId() : Sequence.getNextVal();

                // Convert the object to a map for easy access
                ObjectMapper objectMapper = JsonUtils.getSharedObjectMapper();

                //Deserialize to HashMap
                HashMap valuesMap = objectMapper.convertValue(telogRTU, HashMap.class);

                DomainItem rtuDomainItem = new DomainItem(rtuId, null, null, TelogRTUPullTask.getRtuWorkOrderTypeId(), telogId, valuesMap);
                rtuDomainItem.setAddressData(addressData);
                rtuDomainItem.setExternalDomainItemId(telogId);
                rtuDomainItem.setExternalDomainItemURL(relatedBaseUrl);
                rtuDomainItem.set("telogId", rtuDomainItem.get("id"));
                // Every RTU starts with status 76 (the AVAILABLE family); relateSiteAndRTU later
                // switches it to 75 when the RTU has an active assignment to a known site.
                rtuDomainItem.setWorkOrderStatusId(76L);
                rtuDomainItem.set("statusWithMode", getRtuStatusWithDormantModeState(76L, telogRTU.isDormant(), telogRTU.getEnableDormantMode()));
                rtuDomainItem.set("timeOfLastCall", TypeDate.fromString((String) valuesMap.get("timeOfLastCall")));
                rtuDomainItem.set("serialNumber", telogId);
                rtuDomainItem.set("isCallable", telogRTU.isCallable());
                rtuDomainItem.set("modemAlwaysOnSupport", telogRTU.getModemAlwaysOnSupport());
                rtuDomainItem.set("pendingChanges", telogRTU.getPendingChanges());


                // Get the links out
                Map<String, TelogActiveRecorderAssignments> telogActiveRecorderAssignmentsMap = rtuResult.getLinked().getActiverecorderassignments().getModels();
                // Assignments are looked up through the relations map keyed by recorder id; only
                // the first related assignment key is used.
                if (telogActiveRecorderAssignmentsMap != null && ! telogActiveRecorderAssignmentsMap.isEmpty()) {
                    List<String> activeRecorderAssignmentsRelations = rtuResult.getLinked().getActiverecorderassignments().getRelations().get(telogId);

                    if (activeRecorderAssignmentsRelations != null && !activeRecorderAssignmentsRelations.isEmpty()) {
                        String activeRecorderRelationsKey = activeRecorderAssignmentsRelations.get(0);
                        TelogActiveRecorderAssignments telogActiveRecorderAssignments = telogActiveRecorderAssignmentsMap.get(
                                activeRecorderRelationsKey
                        );

                        // Add installer and installation date from the active recorder assignment
                        String installedBy = telogActiveRecorderAssignments.getAssignedBy();
                        // The raw assignedBy name is stored unless it matches a known user name,
                        // in which case that user's display name replaces it; an empty name is
                        // stored as is.
                        if (!TextUtils.isEmpty(installedBy)) {
                            UserData userData = ConfigData.nameUsers.get(telogActiveRecorderAssignments.getAssignedBy());
                            // If we know the user, use the full name of the installer
                            if (userData != null) {
                                installedBy = userData.getDisplayName();
                            }
                        }

                        rtuDomainItem.set("installedBy", installedBy);
                        rtuDomainItem.set("installationTime", TypeDate.fromString(telogActiveRecorderAssignments.getAssignedOn()));


                        // Get the site for the active recorder assignment
                        long siteId = telogActiveRecorderAssignments.getSiteId();
                        // Only sites already stored locally are linked; an assignment to an
                        // unknown site leaves the RTU with its AVAILABLE status and no
                        // relationship.
                        DomainItem siteDomainItem = DomainItem.findByRelatedIdAndBaseUrl(String.valueOf(siteId), relatedSiteBaseUrl);

                        // Add the site linked to the active assignment
                        if (siteDomainItem != null) {

                            // Check to see if there's site details updates
                            if (rtuResult.getLinked().getSites() != null) {
                                // Linked site models are keyed by the site's external id; when the
                                // response carries that site, a freshly converted site item
                                // replaces the stored one, otherwise the stored item is related
                                // and queued for update. Several RTUs on one site add that site to
                                // the list once per RTU.
                                TelogSite site = rtuResult.getLinked().getSites().getModels().get(siteDomainItem.getExternalDomainItemId());

                                if (site != null) {
                                    DomainItem newSiteDomainItem = TelogSitePullTask.convertSiteToDomainItem(State.getInstance().getCurrentUserId(), TokenManager.getInstance().getTokenSubTenant(), site);
                                    relateSiteAndRTU(newSiteDomainItem, rtuDomainItem, domainItemRelationshipList);
                                    updatedSiteDomainItems.add(newSiteDomainItem);
                                } else {
                                    relateSiteAndRTU(siteDomainItem, rtuDomainItem, domainItemRelationshipList);
                                    updatedSiteDomainItems.add(siteDomainItem);
                                }
                            } else {
                                relateSiteAndRTU(siteDomainItem, rtuDomainItem, domainItemRelationshipList);
                                updatedSiteDomainItems.add(siteDomainItem);
                            }
                        }
                    }
                }

                // Get the internal battery & set the battery status
                Map<String, TelogBattery> telogBatteryMap = rtuResult.getLinked().getBatteries().getModels();
                // Battery data follows the same relations pattern as assignments: first related
                // key for this recorder, then the model from the batteries map.
                if (telogBatteryMap != null && ! telogBatteryMap.isEmpty()) {
                    List<String> telogBatteryRelations = rtuResult.getLinked().getBatteries().getRelations().get(telogId);

                    if (telogBatteryRelations != null && ! telogBatteryRelations.isEmpty()) {
                        String batteryKey = telogBatteryRelations.get(0);
                        TelogBattery telogBattery = telogBatteryMap.get(batteryKey);

                        // Status text and replacement date are set only when the battery type is
                        // exactly 0; other or missing types leave both attributes unset.
                        if (telogBattery.getBatteryType() != null
                                && telogBattery.getBatteryType() == 0) {
                            rtuDomainItem.set("batteryStatus", getBatteryStatusTextForStatus(telogBattery.getBatteryStatus()));
                            rtuDomainItem.set("replacementDate", TypeDate.fromString(telogBattery.getReplacementDate()));
                        }
                    }
                }
                // The RTU is added after all linked data is applied, so relationships and site
                // geometry are already on the item when it is returned.
                domainItems.add(rtuDomainItem);
            } else {
                LogUtils.wt("Could not find work order type for telog RTU.");
            }
        }

        return domainItems;
    }

    /**
     * Turns a battery status code into a localized label: 0 good, 1 low, 2 critical, and null or
     * any other code unsupported.
     */
    private static String getBatteryStatusTextForStatus(Integer batteryStatus) {
        if (batteryStatus == null) {
            return Platform.getInstance().getString(R.string.rtu_battery_status_unsupported);
        }

        switch (batteryStatus) {
            case 0:
                return Platform.getInstance().getString(R.string.rtu_battery_status_good);
            case 1:
                return Platform.getInstance().getString(R.string.rtu_battery_status_low);
            case 2:
                return Platform.getInstance().getString(R.string.rtu_battery_status_critical);
            default:
                return Platform.getInstance().getString(R.string.rtu_battery_status_unsupported);
        }
    }

    /**
     * Prepares a site and an RTU for display and links them: both get a classification related
     * type, related id and display name, the RTU moves to status 75 with a recomputed
     * statusWithMode, and the RTU takes the site's geometry. Two relationships, one in each
     * direction, are appended for the caller to save.
     */
    public static void relateSiteAndRTU(DomainItem siteDomainItem, DomainItem rtuDomainItem, List<DomainItemRelationship> domainItemRelationshipList) {
        // Site Item - set basic information
        siteDomainItem.setRelatedItemType("Classification:" + DomainItemClassification.ShortCodes.TMO.getShortCode());
        siteDomainItem.setRelatedItemId1(siteDomainItem.getExternalDomainItemId());
        siteDomainItem.setDisplayName(siteDomainItem.getExternalId());

        if (siteDomainItem.get("typeName") != null) {
            siteDomainItem.setDisplayType((String) siteDomainItem.get("typeName"));
        }


        // RTU Item - set basic information
        rtuDomainItem.setWorkOrderStatusId(75L);
        // The dormant flags are read back from the values map filled from the recorder, so those
        // keys must be present as Booleans when this runs.
        rtuDomainItem.getValues().put("statusWithMode", getRtuStatusWithDormantModeState(75L, (Boolean) rtuDomainItem.get("isDormant"), (Boolean) rtuDomainItem.get("enableDormantMode")));
        rtuDomainItem.setRelatedItemType("Classification:" + DomainItemClassification.ShortCodes.RTU.getShortCode());
        rtuDomainItem.setRelatedItemId1(rtuDomainItem.getExternalDomainItemId());
        rtuDomainItem.setDisplayName(rtuDomainItem.getExternalId());

        if (rtuDomainItem.get("recType") != null) {
            rtuDomainItem.setDisplayType((String) rtuDomainItem.get("recType"));
        }

        // Reuse parent geometry
        rtuDomainItem.setGeometry(siteDomainItem.getGeometry());

        // Create Relationships
        DomainItemRelationship relationship = new DomainItemRelationship();
        // The first link has the RTU as parent; its attribute definition is looked up for the
        // RTU-type to site-type pair, and the second link below uses the reversed pair.
        relationship.setParentDomainItem(rtuDomainItem.getId());
        relationship.setChildDomainItem(siteDomainItem.getId());
        // Link RTU with the site so we know that it is installed
        Long parentAttributeDefinition = DomainItemTypeMapLayer.getAttributeDefinitionId(
                TelogRTUPullTask.getRtuWorkOrderTypeId(),
                TelogRTUPullTask.getSiteWorkOrderTypeId());

        relationship.setParentAttributeDefinition(parentAttributeDefinition);
        // Both relationships are created already COMPLETE.
        relationship.setStatus(BaseDomainItem.Status.COMPLETE);
        domainItemRelationshipList.add(relationship);

        DomainItemRelationship relationship2 = new DomainItemRelationship();
        relationship2.setParentDomainItem(siteDomainItem.getId());
        relationship2.setChildDomainItem(rtuDomainItem.getId());

        Long parentAttributeDefinition2 = DomainItemTypeMapLayer.getAttributeDefinitionId(
                TelogRTUPullTask.getSiteWorkOrderTypeId(),
                TelogRTUPullTask.getRtuWorkOrderTypeId());
        relationship2.setParentAttributeDefinition(parentAttributeDefinition2);

        relationship2.setStatus(BaseDomainItem.Status.COMPLETE);
        domainItemRelationshipList.add(relationship2);
    }

    /**
     * Replaces local RTU data with the fetched response. Conversion runs before the delete so
     * existing item ids can still be found and reused; then all RTU work orders are deleted and
     * reinserted, touched sites updated, relationships bulk inserted, and the channel
     * configuration rebuilt in one transaction.
     */
    private SimpleTaskResult save(TelogIncludeResponse.TelogIncludeRTUResponse rtuResponse) {
        boolean isError = false;

        if (rtuResponse == null) {
            LogUtils.e("Unexpected empty result from successful telog site pull");
            return SimpleTaskResult.FAILURE;
        }

        // Without the RTU classification nothing is deleted or written and the result is SUCCESS.
        DomainItemClassification rtuClassification = DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.RTU.getShortCode());

        if (rtuClassification != null) {
            List<DomainItem> siteDomainItemsToBeUpdated = new ArrayList<>();
            List<DomainItemRelationship> domainItemRelationshipList = new ArrayList<>();

            List<DomainItem> rtuDomainItems = convertRTUsToDomainItems(userId, rtuResponse, siteDomainItemsToBeUpdated, domainItemRelationshipList);

            // Every RTU work order is removed first, so recorders missing from this response
            // disappear locally.
            WorkData.deleteTelogRTUWorkorders();
            for (DomainItem rtuDomainItem : rtuDomainItems) {
                boolean success = WorkData.insertWorkOrder(rtuDomainItem);
                // A failed insert marks the result as FAILURE but the remaining RTUs are still
                // inserted.
                if (!success) {
                    isError = true;
                }
            }
            DomainItem.updateTelogDomainItems(siteDomainItemsToBeUpdated);

            if (!domainItemRelationshipList.isEmpty()) {
                // Save all the relationships
                DomainItemRelationship.TABLE.bulkInsert(false, domainItemRelationshipList);
            }


            try {
                // Channel configuration is cleared and rebuilt inside one transaction on the work
                // database, so the delete and saves happen together; an exception here is logged
                // and does not change the returned result.
                DatabaseManager.getInstance().callInTransactionOnDatabases(
                        Collections.singletonList("work.db"),
                        () -> {

                            TelogChannelConfig.deleteAll();

                            Map<String, TelogChannelConfig> telogChannelConfigs = new HashMap<>();

                            if (rtuResponse.getLinked().getConfigoptions() != null) {

                                for (TelogChannelConfig telogChannelConfig : rtuResponse.getLinked().getConfigoptions().getModels().values()) {
                                    telogChannelConfig.save();
                                    // Configs are indexed by recorder id and channel id joined
                                    // with a bar, for example recorder 12 channel 3 gives "12|3",
                                    // so each channel can find its config.
                                    telogChannelConfigs.put(telogChannelConfig.getRecId() + "|" + telogChannelConfig.getChannelId(), telogChannelConfig);
                                }
                            }

                            // Each channel with a matching config copies its range, type and
                            // enabled flag onto it and saves again; channels without a config are
                            // ignored.
                            for (TelogChannel telogChannel : rtuResponse.getLinked().getChannels().getModels().values()) {
                                if (telogChannel != null) {
                                    TelogChannelConfig telogChannelConfig = telogChannelConfigs.get(telogChannel.getRecId() + "|" + telogChannel.getId());

                                    if (telogChannelConfig != null) {
                                        telogChannelConfig.setRange(telogChannel.getRange());
                                        telogChannelConfig.setType(telogChannel.getType());
                                        telogChannelConfig.setEnabled(telogChannel.getEnabled());

                                        telogChannelConfig.save();
                                    }
                                }
                            }

                            return null;
                        });
            } catch (Exception e) {
                LogUtils.e("Error saving RTUs", e);


            }
        }

        // FAILURE here reflects only failed work order inserts.
        return isError ? SimpleTaskResult.FAILURE : SimpleTaskResult.SUCCESS;
    }
}
