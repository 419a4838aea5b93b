package com.welvavex.unity.data;

import android.content.ContentValues;
import android.util.Log;

import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.ActivitySyncStatus;
import com.welvavex.unity.cityworks.common.BaseUrlHelper;
import com.welvavex.unity.cityworks.sql.work.CityworksInspectionAnswers;
import com.welvavex.unity.cityworks.sql.work.CityworksTemplateQuestion;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.WorkOrderStatusData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.AttachmentFile;
import com.welvavex.unity.db.work.BaseDomainItem.DomainItemSource;
import com.welvavex.unity.db.work.BaseDomainItem.Status;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.db.work.FormAttributeData;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.db.work.FormData.FormKey;
import com.welvavex.unity.db.work.TemplateFormAttributeData;
import com.welvavex.unity.db.work.WorkSyncData;
import com.welvavex.unity.db.work.sql.AddressTable;
import com.welvavex.unity.db.work.sql.AddressTable.AddressColumn;
import com.welvavex.unity.db.work.sql.FormAttributeTable;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.db.work.sql.TemplateFormAttributeTable;
import com.welvavex.unity.db.work.sql.TemplateFormAttributeTable.TemplateFormAttributeColumn;
import com.welvavex.unity.db.work.sql.WorkOrderTable;
import com.welvavex.unity.db.work.sql.WorkOrderTable.WorkOrderColumn;
import com.welvavex.unity.db.work.sql.WorkSyncTable;
import com.welvavex.unity.db.work.sql.WorkTable;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.json.work.AddressJson;
import com.welvavex.unity.json.work.FormJson;
import com.welvavex.unity.json.work.WorkOrderJson;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.model.audit.AuditType;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.ReferenceList;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.work.Sequence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.sqlite.database.SQLException;

/**
 * Accessor methods for the tables that store work data
 */
public class WorkData {

    /**
     * These are the tables wiped by clearAll; the work sync table is added there separately.
     */
    private static final CommonConfigTable[] WORK_TABLES = new CommonConfigTable[] { AddressTable.TABLE,
            AttachmentFile.TABLE, AttachmentData.TABLE, FormTable.TABLE, FormAttributeTable.TABLE,
            TemplateFormAttributeTable.TABLE, WorkOrderTable.TABLE, DomainItemRelationship.TABLE, Audit.TABLE,
            CityworksInspectionAnswers.Companion.getTABLE(), CityworksTemplateQuestion.Companion.getTABLE()
    };

    /**
     * Clears all data from the LIVE work table in the database
     *
     * @return true if it succeeded
     */
    public static boolean clearAll() {

        LogUtils.i("Clearing LIVE work database");
        // The tables are copied into a set so the sync table can be added, which leaves the
        // deletion order unspecified. Including the sync table clears the last sync date, so
        // queryLastSyncDate returns null afterwards.
        Set<CommonConfigTable> allTables = new HashSet<>(Arrays.asList(WORK_TABLES));
        allTables.add(WorkSyncTable.TABLE);
        try {
            for (CommonConfigTable table : allTables) {
                // A null where clause deletes every row.
                int rows = table.delete(false, (String) null, null);
                if (rows > 0 && LogUtils.isLoggable(Log.VERBOSE)) {
                    LogUtils.w("Deleted " + rows + " row(s) from " + table.getTableName() + " table");
                }
            }
        } catch (SQLException e) {
            // Tables cleared before the failing one stay cleared, and the remaining ones are not
            // attempted.
            return false;
        }
        return true;
    }

    /**
     * Returns the address with the specified ID
     *
     * @param addressIdMatch
     *            the local ID of the address to match
     * @param status
     *            the status of this address
     * @return the address data, or null if it can't be found
     */
    public static AddressData queryAddress(long addressIdMatch, Status status) {
        // Both the local ID and the status must match. The same ID stored under another status
        // returns null.
        String where = AddressColumn.ID + " = ? AND " + AddressColumn.status + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(addressIdMatch), status.name() };
        return AddressTable.TABLE.querySingleItem(where, selectionArgs);
    }

    /**
     * Finds the server IDs of all the assets linked to a top-level work order in the database
     *
     * @param workOrderIdMatch
     *            ID of the work order to match
     * @return list of asset server IDs
     */
    public static List<Long> queryAssetServerIdsForWorkOrder(long workOrderIdMatch) {
        // Passing SERVER_ID as the column makes findChildIds return server IDs. The ID variants
        // below return local IDs.
        return DomainItem.findChildIds(WorkOrderColumn.SERVER_ID, Collections.singletonList(workOrderIdMatch));
    }

    /**
     * Finds the server IDs of all the assets linked to top-level work orders in the database
     *
     * @param workOrderIdMatches
     *            collection of IDs of the work orders to match
     * @return list of asset server IDs
     */
    public static List<Long> queryAssetServerIdsForWorkOrders(List<Long> workOrderIdMatches) {
        return DomainItem.findChildIds(WorkOrderColumn.SERVER_ID, workOrderIdMatches);
    }

    /**
     * Retrieves a list of asset IDs with matching server IDs
     *
     * @param serverIds
     *            Collection of server IDs to query.
     * @return List of asset IDs with matching server IDs.
     */
    public static List<Long> queryAssetIdsByServerIds(List<Long> serverIds) {
        // This maps server IDs back to local IDs.
        return WorkOrderTable.TABLE.queryIds(false, WorkOrderColumn.ID, WorkOrderColumn.SERVER_ID, serverIds);
    }

    /**
     * Finds the IDs of all the assets linked to a top-level work order in the database
     *
     * @param workOrderIdMatch
     *            ID of the work order to match
     * @return list of asset IDs
     */
    public static List<Long> queryAssetIdsForWorkOrder(long workOrderIdMatch) {
        return DomainItem.findChildIds(WorkOrderColumn.ID, Collections.singletonList(workOrderIdMatch));
    }

    /**
     * Finds the IDs of all the assets linked to top-level work orders in the database
     *
     * @param workOrderIdMatches
     *            collection of IDs of the work orders to match
     * @return list of asset IDs
     */
    public static List<Long> queryAssetIdsForWorkOrders(List<Long> workOrderIdMatches) {
        return DomainItem.findChildIds(WorkOrderColumn.ID, workOrderIdMatches);
    }

    /**
     * Retrieves data for a child asset.
     *
     * @param assetIdMatch
     *            ID of the asset to match.
     * @return Domain item data, or null if it can't be found.
     */
    public static DomainItem queryAsset(long assetIdMatch) {
        return queryAsset(assetIdMatch, null);
    }

    /**
     * Retrieves data for a child asset.
     *
     * @param id
     *            ID of the asset to query.
     * @param serverId
     *            Server ID of the asset to query, can be null.
     * @return Domain item data, or null if it can't be found.
     */
    public static DomainItem queryAsset(Long id, Long serverId) {
        String where;
        String[] selectionArgs;

        // The local ID takes precedence when both IDs are given, and at least one must be
        // non-null. Unlike queryWorkOrder, this applies no status filter.
        if (id != null) {
            where = WorkOrderColumn.ID + " = ?";
            selectionArgs = new String[] { String.valueOf(id) };
        } else if (serverId != null) {
            where = WorkOrderColumn.SERVER_ID + " = ?";
            selectionArgs = new String[] { String.valueOf(serverId) };
        } else {
            throw new RuntimeException("Child work order id or serverId required");
        }

        return WorkOrderTable.TABLE.querySingleItem(where, selectionArgs);
    }

    /**
     * Finds the template form attribute with a specific user ID, form definition ID and attribute definition ID
     *
     * @param userIdMatch
     *            the user ID to match
     * @param formDefinitionIdMatch
     *            the formDefinitionIdMatch Id to match
     * @param attributeDefinitionIdMatch
     *            the attributeDefinitionIdMatch Id to match
     * @return the template form attribute, or null if it can't be found
     */
    private static TemplateFormAttributeData queryTemplateFormAttribute(long userIdMatch, long formDefinitionIdMatch,
            long attributeDefinitionIdMatch) {
        String where = TemplateFormAttributeColumn.USER_ID + " = ? AND " //$NON-NLS-1$
                + TemplateFormAttributeColumn.FORMDEFINITION_ID + " = ? AND " //$NON-NLS-1$
                + TemplateFormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ?"; //$NON-NLS-1$
        String[] selectionArgs = new String[] { String.valueOf(userIdMatch), String.valueOf(formDefinitionIdMatch),
                String.valueOf(attributeDefinitionIdMatch) };
        return TemplateFormAttributeTable.TABLE.querySingleItem(where, selectionArgs);
    }

    /**
     * Queries the template form attributes with the given user ID and form definition ID
     *
     * @param userIdMatch
     *            User ID to match
     * @param formDefinitionIdMatch
     *            Form definition ID to match
     * @return List of template form attributes that match the criteria
     */
    private static List<TemplateFormAttributeData> queryTemplateFormAttributesForFormDefinition(long userIdMatch,
            long formDefinitionIdMatch) {
        String where = TemplateFormAttributeColumn.USER_ID + " = ? AND " //$NON-NLS-1$
                + TemplateFormAttributeColumn.FORMDEFINITION_ID + " = ?"; //$NON-NLS-1$
        String[] selectionArgs = new String[] { String.valueOf(userIdMatch), String.valueOf(formDefinitionIdMatch) };
        return TemplateFormAttributeTable.TABLE.query(where, selectionArgs);
    }

    /**
     * Queries the template form attributes for the give user ID and form definition ID and returns a map of the column
     * names and values
     *
     * @param userIdMatch
     *            User ID to match
     * @param formDefinitionIdMatch
     *            Form Definition ID to match
     * @return Map of columns and values from the template form attributes
     */
    public static Map<String, String> queryTemplateFormAttributeValuesForFormDefinition(long userIdMatch,
            long formDefinitionIdMatch) {
        List<TemplateFormAttributeData> templateFormAttributes = queryTemplateFormAttributesForFormDefinition(
                userIdMatch,
                formDefinitionIdMatch);
        Map<String, String> valuesMap = new HashMap<>();
        for (TemplateFormAttributeData templateFormAttribute : templateFormAttributes) {
            long attributeDefinitionId = templateFormAttribute.getAttributeDefinitionId();
            // An attribute whose definition is not found is skipped, so the map can hold fewer
            // entries than the query returned.
            AttributeDefinition attributeDefinition = AttributeDefinition.findById(false, formDefinitionIdMatch,
                    attributeDefinitionId);
            if (attributeDefinition == null) {
                // This shouldn't happen, if it does log it as an error and continue
                LogUtils.e("Unexpected missing attribute definition " + attributeDefinitionId);
                continue;
            }
            String attributeName = attributeDefinition.getColumnName();
            String value = templateFormAttribute.getValue();
            // The map is keyed by column name, so if two rows resolve to the same column, the
            // later one wins.
            valuesMap.put(attributeName, value);
        }
        return valuesMap;
    }

    /**
     * Retrieves data for a top level work order with the specified ID.
     *
     * @param workOrderId
     *            ID of the work order to match.
     * @return Domain item data, or null if it can't be found.
     */
    public static DomainItem queryWorkOrder(long workOrderId) {
        return queryWorkOrder(workOrderId, null);
    }

    /**
     * Retrieves data for a top level work order.
     *
     * @param id
     *            ID of the work order to query.
     * @param serverId
     *            Server ID of the work order to query.
     * @return Domain item data, or null if it can't be found.
     */
    public static DomainItem queryWorkOrder(Long id, Long serverId) {
        // The status defaults to COMPLETE, so rows in any other status are not returned.
        return queryWorkOrder(id, serverId, Status.COMPLETE);
    }

    /**
     * Find a work order with a specific work order server ID
     *
     * @param id
     *            Work order ID to match
     * @param serverId
     *            Work order server ID to match, can be null
     * @param status
     *            Status of the work order to match
     * @return Work order that matches the ID and status, or server ID and status
     */
    public static DomainItem queryWorkOrder(Long id, Long serverId, Status status) {
        String where;
        String[] selectionArgs;
        // The local ID takes precedence when both IDs are given. Only rows in the given status are
        // found.
        if (id != null) {
            where = WorkOrderColumn.ID + " = ? AND status = ?";
            selectionArgs = new String[] { String.valueOf(id), status.name() };
        } else if (serverId != null) {
            where = WorkOrderColumn.SERVER_ID + " = ? AND status = ?";
            selectionArgs = new String[] { String.valueOf(serverId), status.name() };
        } else {
            throw new RuntimeException("Work order id or serverId must not be null");
        }
        return WorkOrderTable.TABLE.querySingleItem(where, selectionArgs);
    }

    /**
     * Retrieves data for a list of top level work orders.
     *
     * @param workOrderIdMatches
     *            IDs of the work orders to query.
     * @return Domain item data, or empty if it can't be found.
     */
    public static List<DomainItem> queryWorkOrders(Collection<Long> workOrderIdMatches) {
        // This uses an ID IN-list query plus the extra clause, so only COMPLETE rows come back; an
        // empty ID collection yields no rows.
        return WorkOrderTable.TABLE.query(false, WorkOrderColumn.ID, workOrderIdMatches, " AND status = ? ",
                Collections.singleton(Status.COMPLETE.name()));
    }

    /**
     * Retrieves data for a list of work orders of a given types.
     *
     * @param domainItemTypeIds
     *            Type IDs of the work orders to query.
     * @return Domain item data, or empty if it can't be found.
     */
    public static List<DomainItem> queryWorkOrdersByTypeId(Collection<Long> domainItemTypeIds) {
        return WorkOrderTable.TABLE.query(false, WorkOrderColumn.WORKORDERTYPE_ID, domainItemTypeIds,
                " AND status = ? ", Collections.singleton(Status.COMPLETE.name()));
    }

    /**
     *
     * @param userIdMatch
     * @return list of top-level work orders owned by or assigned to a specific user
     */
    public static List<DomainItem> queryWorkOrdersForUser(long userIdMatch) {
        // Top-level means the item is not the child in any relationship row. The user ID fills
        // both placeholders, so both owned and assigned items match.
        return WorkOrderTable.TABLE.query(new ArrayList<DomainItem>(),
                false,
                "(" + WorkOrderColumn.USER_ID + " = ? OR " + WorkOrderColumn.ASSIGNEDTOUSER_ID + " = ?) AND NOT EXISTS (SELECT 1 FROM domainItemRelationship WHERE childDomainItem = id)",
                new String[] { String.valueOf(userIdMatch), String.valueOf(userIdMatch) });
    }

    /**
     * Inserts the specified address into the address table
     *
     * @param address
     *            the data to insert
     * @return the ID of the inserted row, or -1 if the insert failed
     */
    public static long insertAddress(AddressData address) {
        // The method returns the local ID already set on the address. The insert result is only
        // checked for -1.
        long id = AddressTable.TABLE.insert(address);
        if (id == -1) {
            return -1;
        } else {
            return address.getId();
        }
    }

    /**
     * Inserts the specified address object tree into the database
     *
     * @param addressJson
     *            the address object to store
     * @return the new ID of the address object, or -1 if the insert failed
     */
    public static long insertAddress(AddressJson addressJson) {
        // New local ID; a server ID of -1 is stored as null
        AddressData address = new AddressData(Sequence.getNextVal(),
                addressJson.getId() == -1L ? null : addressJson.getId(), addressJson.getAddress1(),
                addressJson.getAddress2(), addressJson.getAddress3(), addressJson.getAddress4(),
                addressJson.getAddress5(), addressJson.getAddress6(), addressJson.getCity(), addressJson.getCounty(),
                addressJson.getState(), addressJson.getPostCode(), Status.COMPLETE);

        return insertAddress(address);
    }

    /**
     * Inserts the specified asset object tree into the database, including children
     *
     * @param workOrderId
     *            The new ID of the top-level work order that this child is linked to
     * @param childWorkOrderJson
     *            The JSON representation of the child work order
     * @param attributeDefinitionId
     *            ID of the matching attribute definition, or null
     * @return true if the insert succeeded
     */
    public static boolean insertAssetTree(long workOrderId, WorkOrderJson childWorkOrderJson,
            Long attributeDefinitionId) {

        String assetFeatureLayerUrl = null;
        String assetIdStr = null;

        Map<String, ReferenceList> assets = childWorkOrderJson.getAssets();
        if (assets != null && !assets.isEmpty()) {
            // Only the first entry returned by the assets map's iterator is used.
            Map.Entry<String, ReferenceList> assetsJson = assets.entrySet().iterator().next();
            assetFeatureLayerUrl = assetsJson.getKey();

            ReferenceList assetOids = assetsJson.getValue();
            // An empty OID list skips the whole child, including its forms, yet counts as success.
            // updateAssetTree treats the same case as an error.
            if (assetOids.getIds().isEmpty()) {
                LogUtils.w("Ignoring assets for " + childWorkOrderJson + " at url '" + assetFeatureLayerUrl
                        + "' with no asset OIDs");
                return true;
            } else if (assetOids.getIds().size() > 1) {
                LogUtils.w(assetOids.getIds().size() + " asset OIDs found for child work order " + childWorkOrderJson
                        + " at url '" + assetFeatureLayerUrl + "', but only one will be used");
            }

            // Only the first OID is used; any extra ones are reported above and dropped.
            assetIdStr = assetOids.getIds().get(0);
            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Inserting asset " + assetIdStr + " for child work order " + childWorkOrderJson);
            }
        }

        long childWorkOrderId = Sequence.getNextVal();
        // The child gets a new local ID, user ID 0 and no address.
        DomainItem asset = new DomainItem(childWorkOrderJson, 0L, childWorkOrderId, null);

        // A related item type already present on the JSON takes precedence over one derived from
        // the feature layer URL. For example, URL "layer/0" with OID "17" gives "layer/0/17", and
        // "layer/0/" gives the same result without a doubled slash.
        if (asset.getRelatedItemType() == null && assetFeatureLayerUrl != null) {
            asset.setRelatedItemType("GeoServices");

            String relatedItemId;
            if (assetFeatureLayerUrl.endsWith("/")) {
                relatedItemId = assetFeatureLayerUrl + assetIdStr;
            } else {
                relatedItemId = assetFeatureLayerUrl + "/" + assetIdStr;
            }
            asset.setRelatedItemId1(relatedItemId);
        }
        if (childWorkOrderJson.getValues() != null) {
            // Only an "attributes" entry that is a Map is copied onto the item; any other value
            // under that key is ignored.
            Object attributes = childWorkOrderJson.getValues().get("attributes");
            if (attributes instanceof Map){
                Map<String, Object> attributesMap = (Map<String, Object>) attributes;
                asset.getValues().put("attributes", attributesMap);
            }
        }

        asset.setAuditReferenceClass("ChildWorkOrder");

        // Both -1 and Long.MIN_VALUE count as a failed insert.
        long result = asset.insert(workOrderId, workOrderId, attributeDefinitionId, false);
        if (result == -1 || result == Long.MIN_VALUE) {
            return false;
        } else {
            List<FormJson> forms = childWorkOrderJson.getForms();
            if (forms != null) {
                for (FormJson form : forms) {
                    // Forms link to the child's own new local ID. The first failing form stops the
                    // loop, and rows already written stay.
                    if (!insertFormTree(childWorkOrderId, form)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Inserts the specified form object tree into the database, including object attributes
     *
     * @param workOrderId
     *            new ID of the work order to link to
     * @param formJson
     *            the form data to insert
     * @return true if it succeeded
     */
    public static boolean insertFormTree(long workOrderId, FormJson formJson) {
        long formServerId = formJson.getId();
        long formDefinitionId = formJson.getFormDefinitionId();
        MapGeometry geometry = formJson.getMapGeometry();
        long formId = Sequence.getNextVal();
        boolean bulkData = formJson.isBulkData();

        // summary_json must be a String or absent; any other type throws ClassCastException.
        String summaryJson = (String) formJson.getValuesMap().get("summary_json");

        // Create the attributes and insert form data
        List<FormAttributeData> attributeDatas = createFormAttributes(formId, formJson);
        // The geometry must not be null, since its centre supplies the stored X and Y.
        FormData form = new FormData(formId, formServerId, workOrderId, formDefinitionId, geometry, summaryJson,
                Status.COMPLETE,
                attributeDatas, null, null, null, bulkData, geometry.getCentre().getX(), geometry.getCentre().getY());

        try {
            // Only DataStoreException is turned into false; other exceptions propagate.
            form.save(false);
        } catch (DataStoreException se) {
            LogUtils.e("Error saving form: serverId " + formServerId + " definition id  " + formDefinitionId
                    + " error: " + se.getMessage(), se); // $NON-NLS$
            return false;
        }
        return true;
    }

    /**
     * Checks if this template attribute exists and creates it if it doesn't exist, otherwise update it
     *
     * @param userIdMatch
     *            User ID to match
     * @param formDefinitionIdMatch
     *            Form definition ID to match
     * @param attributeDefinitionIdMatch
     *            Attribute definition ID to match
     * @param newValue
     *            Value of this attribute
     * @return True if the template form attribute was either inserted or updated
     */
    public static boolean insertOrUpdateTemplateFormAttribute(long userIdMatch, long formDefinitionIdMatch,
            long attributeDefinitionIdMatch, String newValue) {

        TemplateFormAttributeData oldTemplateFormAttribute = queryTemplateFormAttribute(userIdMatch,
                formDefinitionIdMatch,
                attributeDefinitionIdMatch);

        // Insert or update is chosen by whether a row already exists for the user, definition and
        // attribute triple.
        if (oldTemplateFormAttribute == null) {
            TemplateFormAttributeData templateFormAttribute = new TemplateFormAttributeData(userIdMatch,
                    formDefinitionIdMatch, attributeDefinitionIdMatch, newValue);
            if (!insertTemplateFormAttribute(templateFormAttribute)) {
                return false;
            }
        } else {
            if (!updateTemplateFormAttributeValue(userIdMatch, formDefinitionIdMatch, attributeDefinitionIdMatch,
                    newValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts the template attributes
     *
     * @param templateFormAttribute
     *            the data to insert
     * @return true if it succeeded
     */
    private static boolean insertTemplateFormAttribute(TemplateFormAttributeData templateFormAttribute) {
        long id = TemplateFormAttributeTable.TABLE.insert(templateFormAttribute);
        return id != -1;
    }

    /**
     * Inserts a top-level work order into the database
     *
     * @param workOrder
     * @return true if it succeeded
     */
    public static boolean insertWorkOrder(DomainItem workOrder) {
        long id = WorkOrderTable.TABLE.insert(workOrder);
        return id != -1;
    }

    /**
     * Inserts the specified work order object tree into the database, including children
     *
     * @param workOrderJson
     *            the work order to insert
     * @param userId
     *            The new user ID of the user the work order is assigned to
     * @return true if it succeeded
     */
    public static boolean insertWorkOrderTree(WorkOrderJson workOrderJson, long userId) {

        AddressJson addressJson = workOrderJson.getAddress();

        // Insert the address under a new local ID
        long addressId = insertAddress(addressJson);
        // The address is written first because the work order stores its ID. Each later step
        // returns false on its first failure, and rows written before it stay.
        if (addressId == -1L) {
            // Insert address failed
            return false;
        }

        // The local ID comes from the sequence, and the forms and children inserted below link to
        // it.
        long id = Sequence.getNextVal();
        DomainItem workOrder = new DomainItem(workOrderJson, userId, id, addressId);

        // Add projected start / end date
        workOrder.setProjectedStartDate(workOrderJson.getProjectedStartDate());
        workOrder.setProjectedEndDate(workOrderJson.getProjectedEndDate());
        workOrder.setExtensions(workOrderJson.getExtensions());

        // Insert work order
        if (!insertWorkOrder(workOrder)) {
            return false;
        }

        if (workOrderJson.getForms() != null) {
            // Insert its forms if needed
            for (FormJson formJson : workOrderJson.getForms()) {
                if (!insertFormTree(id, formJson)) {
                    return false;
                }
            }
        }

        if (workOrderJson.getChildren() != null) {
            // Insert its child work orders / asset if needed
            for (WorkOrderJson childWorkOrderJson : workOrderJson.getChildren()) {
                if (!insertAssetTree(id, childWorkOrderJson, null)) {
                    return false;
                }
            }
        }

        if (workOrderJson.get_relatedItems() != null) {
            // Related item keys are matched by name against the attribute definitions of the
            // type's form definition.
            WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(workOrder.getWorkOrderTypeId());
            Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData
                    .getAttributeDefinitionMap(workOrderTypeData.getFormDefinitionId());
            for (Map.Entry<String, WorkOrderJson[]> entry : workOrderJson.get_relatedItems().entrySet()) {
                AttributeDefinition attributeDefinition = attributeDefinitionMap.get(entry.getKey());
                if (attributeDefinition != null) {
                    for (WorkOrderJson childDomainItem : entry.getValue()) {
                        if (!insertAssetTree(id, childDomainItem, attributeDefinition.getId())) {
                            return false;
                        }
                    }
                } else {
                    // An unknown key is only logged. Its items are skipped and the tree still
                    // counts as inserted.
                    LogUtils.e("Looks like bad configuration, work order has related items with key: " + entry.getKey()
                            + " but there is no attribute definition with this name. Work order: "
                            + workOrderJson.getId());
                }
            }
        }

        return true;
    }

    /**
     * Updates the address specified by the ID
     *
     * @param id
     *            the unique ID of the address to update, can be null if serverId is not null
     * @param serverId
     *            Server ID of the address to update, can be null
     * @param values
     *            the data fields to update
     * @return true if it succeeded
     */
    private static boolean updateAddress(Long id, Long serverId, ContentValues values) {
        String where;
        String[] selectionArgs;
        if (id != null) {
            where = AddressColumn.ID + " = ?";
            selectionArgs = new String[] { String.valueOf(id) };
        } else if (serverId != null) {
            where = AddressColumn.SERVER_ID + " = ?";
            selectionArgs = new String[] { String.valueOf(serverId) };
        } else {
            throw new RuntimeException("address id or serverId required for update");
        }
        return AddressTable.TABLE.updateSingleItem(where, selectionArgs, values);
    }

    /**
     * Updates the address specified by the ID
     *
     * @param address
     *            The address to update.
     * @return true if it succeeded
     */
    private static boolean updateAddress(AddressData address) {
        ContentValues values = AddressTable.TABLE.setItem(address, true);
        return updateAddress(address.getId(), address.getServerId(), values);
    }

    /**
     * Updates an address ID referenced in existing data.
     *
     * @param oldAddressId
     *            Local address ID of the address to update.
     * @param newAddressId
     *            Server-assigned address ID.
     * @return true if it succeeded.
     */
    public static boolean updateAddressIdTree(long oldAddressId, long newAddressId) {
        // This sets the server ID of the row with the given local ID; the local ID itself is
        // unchanged.
        return AddressTable.TABLE.updateSingleId(false, AddressTable.AddressColumn.ID, oldAddressId,
                AddressTable.AddressColumn.SERVER_ID,
                newAddressId);
    }

    /**
     * Updates an asset or child work order in the database.
     *
     * @param assetIdMatch
     *            ID of the asset to update
     * @param values
     *            New values for the asset
     * @return true if it succeeded
     */
    private static boolean updateAsset(long assetIdMatch, ContentValues values) {
        String where = WorkOrderColumn.ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(assetIdMatch) };
        return WorkOrderTable.TABLE.updateSingleItem(where, selectionArgs, values);
    }

    /**
     * Updates an asset in the database.
     *
     * @param asset
     *            The asset to update.
     * @return true if it succeeded.
     */
    private static boolean updateAsset(DomainItem asset) {
        long assetId = asset.getId();

        ContentValues values = new ContentValues();
        // The geometry is stored as its JSON text in a blob column; a null geometry writes null.
        WorkTable.putStringAsBlob(values, WorkOrderColumn.GEOMETRY,
                asset.getGeometry() == null ? null : asset.getGeometry().formatJsonGeometry());
        // Only geometry, external ID, type and status are written. Other fields on the item keep
        // their stored values.
        DbUtils.put(values, WorkOrderColumn.EXTERNALID, asset.getExternalId());
        DbUtils.put(values, WorkOrderColumn.WORKORDERTYPE_ID, asset.getWorkOrderTypeId());
        DbUtils.put(values, WorkOrderColumn.WORKORDERSTATUS_ID, asset.getWorkOrderStatusId());

        return updateAsset(assetId, values);

    }

    /**
     * Updates an asset in the database with a new status and audits the change.
     *
     * @param assetIdMatch
     *            ID of the asset to update.
     * @param newWorkOrderStatusId
     *            The ID of the new status.
     * @return true if it succeeded
     */
    public static boolean updateAssetStatus(long assetIdMatch,
            long newWorkOrderStatusId) {
        ContentValues values = new ContentValues();
        DbUtils.put(values, WorkOrderColumn.WORKORDERSTATUS_ID, newWorkOrderStatusId);

        // Get old status to check if something has changed. In case of failures we'll be doing more read access but that
        // should be not relevant.
        DomainItem oldAssetData = queryAsset(assetIdMatch);

        boolean success = updateAsset(assetIdMatch, values);

        // The audit is written only when the update succeeded and the new status differs from the
        // one read before it.
        if (success && oldAssetData.getWorkOrderStatusId() != newWorkOrderStatusId) {

            WorkOrderStatusData workOrderStatus = ConfigData.workOrderStatuses.get(newWorkOrderStatusId);

            // The audit text is the item's display name plus the new status description, for
            // example "Valve 4 - Closed".
            Audit audit = new Audit("ChildWorkOrder", assetIdMatch, AuditType.Name.UPDATE,
                    State.getInstance().getCurrentUserId(), new Date(),
                    oldAssetData.getDisplayName() + " - " + workOrderStatus.getDescription());
            audit.insert();
        }

        return success;
    }

    /**
     * Updates an asset or child work order object tree in the database, including its forms.
     *
     * @param childWorkOrderJson
     *            JSON representation of the child work order to update.
     * @return true if it succeeded.
     */
    public static boolean updateAssetTree(WorkOrderJson childWorkOrderJson) {
        long childWorkOrderServerId = childWorkOrderJson.getId();
        // The lookup is by server ID, and queryAsset applies no status filter.
        DomainItem oldAsset = queryAsset(null, childWorkOrderServerId);
        if (oldAsset == null) {
            LogUtils.e("Cannot update asset " + childWorkOrderJson
                    + " which does not already exist in database");
            return false;
        }

        String relatedItemType = null;
        String relatedId = null;
        String assetFeatureLayerUrl = null;
        String assetIdStr = null;

        Map<String, ReferenceList> assets = childWorkOrderJson.getAssets();
        if (assets != null && !assets.isEmpty()) {
            if (assets.size() > 1) {
                LogUtils.w(assets.size() + " assets found for child work order " + childWorkOrderJson
                        + ", but only one will be used");
            }
            Map.Entry<String, ReferenceList> assetsJson = assets.entrySet().iterator().next();

            // Check the feature layer URL has not changed. Assets would have to be removed and readded for this
            // to happen
            String oldFeatureLayerUrl = oldAsset.getRelatedBaseUrl();
            assetFeatureLayerUrl = assetsJson.getKey();
            if (!assetFeatureLayerUrl.equals(oldFeatureLayerUrl)) {
                LogUtils.e("Cannot update asset " + childWorkOrderJson + " from feature layer '" + oldFeatureLayerUrl
                        + "' to '"
                        + assetFeatureLayerUrl + "'");
                return false;
            }

            List<String> assetOids = assetsJson.getValue().getIds();
            // Unlike insertAssetTree, having no OIDs here counts as a failure.
            if (assetOids.isEmpty()) {
                LogUtils.e("Cannot update asset " + childWorkOrderJson + " at url '" + assetFeatureLayerUrl
                        + "' with no asset OIDs");
                return false;
            } else if (assetOids.size() > 1) {
                LogUtils.w(assetOids.size() + " asset OIDs found for child work order " + childWorkOrderJson
                        + " at url '" + assetFeatureLayerUrl + "', but only one will be used");
            }

            assetIdStr = assetOids.get(0);
            relatedItemType = "GeoServices";
            if (assetFeatureLayerUrl.endsWith("/")) {
                relatedId = assetFeatureLayerUrl + assetIdStr;
            } else {
                relatedId = assetFeatureLayerUrl + "/" + assetIdStr;
            }
        }

        // An explicit related item type on the JSON overrides both values derived from the URL.
        if (childWorkOrderJson.getRelatedItemType() != null) {
            relatedItemType = childWorkOrderJson.getRelatedItemType();
            relatedId = childWorkOrderJson.getRelatedItemId1();
        }

        DomainItem asset = new DomainItem(oldAsset.getId(), childWorkOrderServerId, childWorkOrderJson.getGeometry(),
                childWorkOrderJson.getExternalId(), relatedItemType, relatedId, childWorkOrderJson.getWorkOrderTypeId(),
                childWorkOrderJson.getWorkOrderStatusId(), childWorkOrderJson.getDisplayName(),
                childWorkOrderJson.getDisplayType(),
                "ChildWorkOrder", null);

        if (!updateAsset(asset)) {
            return false;
        }

        // Forms are reconciled against the existing local ID, not a new one.
        return updateFormTree(oldAsset.getId(), childWorkOrderJson.getForms());
    }

    /**
     * Updates a form specified by a work order and server ID
     *
     * @param workOrderId
     *            Local work order ID
     * @param formJson
     *            data to be inserted
     * @param oldForm
     *            data to be updated
     * @return true if it succeeded
     */
    public static boolean updateFormTree(long workOrderId, FormJson formJson, FormData oldForm) {
        long serverId = formJson.getId();
        if (oldForm == null) {
            LogUtils.e("Cannot update form " + formJson + " which does not already exist in database");
            return false;
        }

        long oldWorkOrderId = oldForm.getWorkOrderId();
        // A form cannot move to another work order through this update.
        if (oldWorkOrderId != workOrderId) {
            LogUtils.e("Cannot update work order ID for form " + formJson + " from " + oldWorkOrderId + " to "
                    + workOrderId);
            return false;
        }

        long formDefinitionId = formJson.getFormDefinitionId();
        MapGeometry geometry = formJson.getMapGeometry();
        String summaryJson = (String) formJson.getValuesMap().get("summary_json");
        boolean bulkData = formJson.isBulkData();

        // Create the attributes
        List<FormAttributeData> attributeDatas = createFormAttributes(oldForm.getId(), formJson);
        FormData form = new FormData(oldForm.getId(), serverId, workOrderId, formDefinitionId, geometry,
                summaryJson,
                Status.COMPLETE, attributeDatas, null, null, null, bulkData, geometry.getCentre().getX(),
                geometry.getCentre().getY());
        try {
            form.save(false);
        } catch (DataStoreException se) {
            LogUtils.e("Error saving form: " + serverId + " definition id  " + formDefinitionId + " error: "
                    + se.getMessage(), se); // $NON-NLS$
            return false;
        }
        return true;
    }

    /**
     * Creates form attributes based on a formId or server Id and formJson
     *
     * @param formId
     *            Form instance Id to store the attributes against
     * @param formJson
     *            values to be inserted.
     * @return List of attributes
     */
    private static List<FormAttributeData> createFormAttributes(Long formId, FormJson formJson) {
        long formDefinitionId = formJson.getFormDefinitionId();
        Map<String, AttributeDefinition> attributeDefinitions = ConfigData
                .getAttributeDefinitionMap(formDefinitionId);
        List<FormAttributeData> attributeDatas = new ArrayList<>();
        // The JSON keys are copied so that removing matches leaves the form's own map intact. The
        // keys left over are the unrecognised ones.
        Set<String> keys = new HashSet<>(formJson.getValuesMap().keySet());
        // One attribute row is created per attribute definition, even when the JSON has no value
        // for it; the value is then null. For example, definitions {a, b} and JSON keys {a, c}
        // give a row for a with its converted value and a row for b with null, and c is logged as
        // unrecognised.
        for (Map.Entry<String, AttributeDefinition> attributeNameValue : attributeDefinitions.entrySet()) {
            String value = null;
            if (keys.remove(attributeNameValue.getKey())) {
                Serializable serializable = formJson.getValuesMap()
                        .get(attributeNameValue.getKey());
                // The raw sync value is converted to its stored form by the definition's base
                // type.
                value = attributeNameValue.getValue().getBaseAbstractType()
                        .fromSyncObject(attributeNameValue.getValue(), serializable);
            }
            attributeDatas.add(
                    new FormAttributeData(formId, attributeNameValue.getValue().getId(), value, Status.COMPLETE));
        }
        if (!keys.isEmpty()) {
            StringBuilder sb = new StringBuilder("Unrecognised attributes found for form definition [")
                    .append(formDefinitionId).append("] form instance id [").append(formId)
                    .append("] ignoring: ").append("\n");
            for (String name : keys) {
                sb.append(name).append(": ").append(formJson.getValuesMap().get(name)).append("\n");
            }
            LogUtils.e(sb.toString());
        }
        return attributeDatas;
    }

    /**
     * Updates the server ID of a form specified by its local ID
     *
     * @param oldFormId
     *            Local ID of the form to update
     * @param newFormId
     *            Server ID of the form
     * @return true if it succeeded
     */
    public static boolean updateFormIdTree(long oldFormId, long newFormId) {
        // This sets the server ID of the form with the given local ID; the local ID itself is
        // unchanged.
        return FormTable.TABLE.updateSingleId(false, FormTable.FormColumn.ID, oldFormId, FormTable.FormColumn.SERVER_ID,
                newFormId);
    }

    /**
     * Updates a template form attribute value based on userId, formDefinitionId and attributeDefintionId
     *
     * @param userIdMatch
     *            User ID to match
     * @param formDefinitionIdMatch
     *            Form definition ID to match
     * @param attributeDefinitionIdMatch
     *            Attribute definition ID to match
     * @param newValue
     *            New value to be updated
     * @return True if the value was successfully updated
     */
    private static boolean updateTemplateFormAttributeValue(long userIdMatch, long formDefinitionIdMatch,
            long attributeDefinitionIdMatch, String newValue) {
        String where = TemplateFormAttributeColumn.USER_ID + " = ? AND " //$NON-NLS$
                + TemplateFormAttributeColumn.FORMDEFINITION_ID + " = ? AND " //$NON-NLS$
                + TemplateFormAttributeColumn.ATTRIBUTEDEFINITION_ID + " = ?"; //$NON-NLS$
        String[] selectionArgs = new String[] { String.valueOf(userIdMatch), String.valueOf(formDefinitionIdMatch),
                String.valueOf(attributeDefinitionIdMatch) };
        ContentValues values = new ContentValues();
        DbUtils.put(values, TemplateFormAttributeColumn.VALUE, newValue);
        return TemplateFormAttributeTable.TABLE.updateSingleItem(where, selectionArgs, values);
    }

    /**
     * Update a work order in the database.
     *
     * @param workOrderIdMatch
     *            work order ID to update, can be null if serverIdMatch is not
     * @param serverIdMatch
     *            work order server ID to update, can be null
     * @param values
     *            New values to update the work order.
     * @param status
     *            Status of the work order to update.
     * @return true if it succeeded.
     */
    public static boolean updateWorkOrder(Long workOrderIdMatch, Long serverIdMatch, ContentValues values,
            Status status) {
        StringBuilder where = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        // When both IDs are given, the row must match both.
        if (workOrderIdMatch != null && serverIdMatch != null) {
            where.append(WorkOrderColumn.ID + " = ? AND " + WorkOrderColumn.SERVER_ID + " = ?");
            selectionArgs.add(String.valueOf(workOrderIdMatch));
            selectionArgs.add(String.valueOf(serverIdMatch));
        } else if (workOrderIdMatch != null) {
            where.append(WorkOrderColumn.ID + " = ?");
            selectionArgs.add(String.valueOf(workOrderIdMatch));
        } else if (serverIdMatch != null) {
            where.append(WorkOrderColumn.SERVER_ID + " = ?");
            selectionArgs.add(String.valueOf(serverIdMatch));
        } else {
            throw new IllegalArgumentException("Either work order id or server id must be provided.");
        }
        // A null status matches the row whatever its status.
        if (status != null) {
            where.append(" AND " + WorkOrderColumn.status + " = ?");
            selectionArgs.add(String.valueOf(status));
        }
        return WorkOrderTable.TABLE.updateSingleItem(where.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]), values);
    }

    /**
     * Update a work order in the database.
     *
     * @param workOrder
     *            The work order to update.
     * @return true if it succeeded.
     */
    public static boolean updateWorkOrder(DomainItem workOrder) {

        ContentValues values = WorkOrderTable.TABLE.setItem(workOrder, true);

        // The row is matched by the item's own local ID, server ID and status.
        return updateWorkOrder(workOrder.getId(), workOrder.getServerId(), values, workOrder.getStatus());
    }

    /**
     * Updates a top-level work order in the database.
     *
     * @param workOrderIdMatch
     *            ID of the work order to match.
     * @param newWorkOrderStatusId
     *            The ID of the new status for the work order.
     * @return true if it succeeded
     */
    public static boolean updateWorkOrderStatus(final long workOrderIdMatch,
            final long newWorkOrderStatusId,
            final Date newLastUpdatedDate,
            final long newLastUpdatedUserId)
            throws DataStoreException {
        try {
            // The read, the update and the audit insert run in one transaction call. Any exception
            // from it is rethrown as DataStoreException.
            return WorkOrderTable.TABLE.callInTransaction(false, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The row is read before the update so the old status can be compared
                    // afterwards.
                    DomainItem oldWorkOrder = queryAsset(workOrderIdMatch);

                    ContentValues values = new ContentValues();
                    DbUtils.put(values, WorkOrderColumn.WORKORDERSTATUS_ID, newWorkOrderStatusId);
                    DbUtils.put(values, WorkOrderColumn.LASTUPDATED, newLastUpdatedDate);
                    DbUtils.put(values, WorkOrderColumn.LASTUPDATEDBYUSER_ID, newLastUpdatedUserId);

                    // No server ID and no status are given, so the row is matched by local ID
                    // alone.
                    boolean success = updateWorkOrder(workOrderIdMatch, null, values, null);
                    // An audit entry is written only when the update succeeded and the status
                    // really changed. Setting the same status twice yields one audit record.
                    if (success && oldWorkOrder.getWorkOrderStatusId() != newWorkOrderStatusId) {
                        WorkOrderStatusData workOrderStatus = ConfigData.workOrderStatuses.get(newWorkOrderStatusId);

                        // Audit data change
                        Audit audit = new Audit("WorkOrder", workOrderIdMatch, AuditType.Name.UPDATE,
                                newLastUpdatedUserId,
                                new Date(),
                                workOrderStatus.getDescription());
                        audit.insert();
                    }
                    return success;
                }
            });
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    /**
     * Updates a top-level work order geometry in the database.
     *
     * @param workOrderIdMatch
     *            ID of the work order to match.
     * @param geometry
     *            The geometry to update.
     * @return true if it succeeded
     */
    public static boolean updateWorkOrderGeometry(final long workOrderIdMatch, final MapGeometry geometry,
            final Date newLastUpdatedDate, final long newLastUpdatedUserId) throws DataStoreException {
        try {
            return WorkOrderTable.TABLE.callInTransaction(false, () -> {
                queryWorkOrder(workOrderIdMatch);

                ContentValues values = new ContentValues();
                DbUtils.put(values, WorkOrderColumn.GEOMETRY, geometry);
                DbUtils.put(values, WorkOrderColumn.LASTUPDATED, newLastUpdatedDate);
                DbUtils.put(values, WorkOrderColumn.LASTUPDATEDBYUSER_ID, newLastUpdatedUserId);

                return updateWorkOrder(workOrderIdMatch, null, values, null);
            });
        } catch (Exception e) {
            throw new DataStoreException(e);
        }
    }

    /**
     * Updates a top-level work order last updated date and user.
     *
     * @param workOrderIdMatch
     *            ID of the work order to match.
     * @param newLastUpdatedDate
     *            The new last updated date.
     * @param newLastUpdatedUserId
     *            The ID of the user who last updated the work order.
     * @return true if it succeeded
     */
    public static boolean updateWorkOrderLastUpdatedDate(
            long workOrderIdMatch, Date newLastUpdatedDate,
            long newLastUpdatedUserId) {
        ContentValues values = new ContentValues();
        DbUtils.put(values, WorkOrderColumn.LASTUPDATED, newLastUpdatedDate);
        DbUtils.put(values, WorkOrderColumn.LASTUPDATEDBYUSER_ID, newLastUpdatedUserId);
        return updateWorkOrder(workOrderIdMatch, null, values, null);
    }

    /**
     * Update cityworks domain item status
     * 
     * @param workOrderIdMatch
     * @return true if success
     * */
    public static boolean updateCityworksDomainItemStatus(long workOrderIdMatch) {
        DomainItem cityworksDomainItem = queryWorkOrder(workOrderIdMatch);
        // Only items whose work order type source is DomainItemSource.CITYWORKS_ACTIVITY are
        // marked. Any other item, or a missing one, returns false.
        if (cityworksDomainItem != null && ConfigData.getWorkOrderTypeSource(cityworksDomainItem.getWorkOrderTypeId()) == DomainItemSource.CITYWORKS_ACTIVITY) {
            cityworksDomainItem.getValues().put("SYNC_STATUS", ActivitySyncStatus.UNSYNCED.name());
            // The ID is recorded in State before the write, so it stays recorded even if the
            // update fails.
            State.getInstance().addToCityworksModifiedIds(cityworksDomainItem.getId());
            return updateWorkOrder(cityworksDomainItem);
        }
        return false;
    }

    /**
     * Sets the server ID and external ID of the work order with the given local ID.
     *
     * @param oldWorkOrderId
     *            Local work order ID of the work order to update.
     * @param newWorkOrderId
     *            Server work order ID to set.
     * @param newExternalId
     *            External ID to set.
     * @return true if it succeeded.
     */
    public static boolean updateWorkOrderIdTree(long oldWorkOrderId, long newWorkOrderId, String newExternalId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(WorkOrderColumn.SERVER_ID.toString(), newWorkOrderId);
        contentValues.put(WorkOrderColumn.EXTERNALID.toString(), newExternalId);
        // Only the server and external IDs change; the local ID stays the same.
        return WorkOrderTable.TABLE.updateSingleItem(false, WorkOrderColumn.ID + " = ?",
                new String[] { String.valueOf(oldWorkOrderId) },
                contentValues);
    }

    /**
     * Updates the specified work order object tree in the database, including children and forms
     *
     * @param workOrderJson
     *            the work order data
     * @param userId
     *            The new user ID of the user the work order is assigned to
     * @return true if it succeeded
     */
    public static boolean updateWorkOrderTree(WorkOrderJson workOrderJson, long userId) {

        long workOrderServerId = workOrderJson.getId();
        // The work order is looked up by server ID among COMPLETE rows only.
        DomainItem oldWorkOrder = queryWorkOrder(null, workOrderServerId);
        if (oldWorkOrder == null) {
            LogUtils.e("Cannot update work order " + workOrderJson
                    + " which does not already exist in database");
            return false;
        }
        long workOrderId = oldWorkOrder.getId();

        long oldUserId = oldWorkOrder.getUserId();
        // The owning user cannot change through this update. A mismatch aborts before anything is
        // written.
        if (oldUserId != userId) {
            LogUtils.e("Cannot update user ID for work order " + workOrderJson + " from " + oldUserId + " to " + userId);
            return false;
        }

        AddressJson addressJson = workOrderJson.getAddress();
        long addressServerId = addressJson.getId();
        long oldAddressId = oldWorkOrder.getAddressId();
        // The address is looked up with the work order's own status. An address stored under
        // another status counts as missing and takes the replace path.
        AddressData oldAddressData = queryAddress(oldAddressId, oldWorkOrder.getStatus());

        // Insert a new address if no existing address or server IDs don't match, otherwise update/replace
        // existing address
        long addressId;
        // The stored address is updated in place when it has no server ID yet or its server ID
        // equals the incoming one. Otherwise it is deleted and a new row is inserted. For example,
        // stored server ID 5 and incoming 5 keep the local ID, while incoming 9 replaces the row
        // with one under a new local ID.
        if (oldAddressData != null
                && (oldAddressData.getServerId() == null || addressServerId == oldAddressData.getServerId())) {

            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Updating existing address object " + addressJson);
            }

            // The old local ID is kept so the work order's address reference stays valid.
            AddressData updatedAddress = new AddressData(addressJson, oldAddressId);
            if (!updateAddress(updatedAddress)) {
                return false;
            }

            addressId = oldAddressId;
        } else {

            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Replacing old address " + oldAddressId + " with new object " + addressJson);
            }

            if (!deleteAddress(oldAddressId)) {
                return false;
            }

            //insert new address
            addressId = insertAddress(addressJson);
            if (addressId == -1L) {
                return false;
            }
        }

        // Construct the local work order data from the server's JSON
        DomainItem workOrder = new DomainItem(workOrderJson, userId, workOrderId, addressId);

        // Add projected start / end date
        workOrder.setProjectedStartDate(workOrderJson.getProjectedStartDate());
        workOrder.setProjectedEndDate(workOrderJson.getProjectedEndDate());
        workOrder.setExtensions(workOrderJson.getExtensions());

        if (LogUtils.isLoggable(Log.VERBOSE)) {
            LogUtils.v("Updating existing work order " + workOrderJson);
        }

        if (!updateWorkOrder(workOrder)) {
            return false;
        }

        // Update or replace the forms linked to this work order
        if (!updateFormTree(oldWorkOrder.getId(), workOrderJson.getForms())) {
            return false;
        }
        // first get the list of all the child workorders for the parent workOrder
        List<Long> oldChildWorkOrderServerIds = queryAssetServerIdsForWorkOrder(workOrderId);

        // This is a working copy of the children present before the update. For example, with
        // stored children {11, 12, 13} and JSON children {12, 14}, 12 is updated and 14 is
        // inserted. 11 and 13 stay in this list and are deleted below.
        List<Long> childWorkOrderServerIdsToRemove = new ArrayList<>(oldChildWorkOrderServerIds);

        // Now we update the list of the old child workorder Ids
        //if the childWorkOrderServerId still exists delete it from the old list
        if (workOrderJson.getChildren() != null && !insertOrUpdateChildTree(null, workOrderJson.getChildren(), childWorkOrderServerIdsToRemove, workOrderId)) {
            return false;
        }
        if (workOrderJson.get_relatedItems() != null) {
            WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(workOrder.getWorkOrderTypeId());
            Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData
                    .getAttributeDefinitionMap(workOrderTypeData.getFormDefinitionId());
            for (Map.Entry<String, WorkOrderJson[]> entry : workOrderJson.get_relatedItems().entrySet()) {
                // A key with no matching definition gives null here. New items under that key are
                // then inserted without an attribute definition ID.
                AttributeDefinition attributeDefinition = attributeDefinitionMap.get(entry.getKey());
                if (!insertOrUpdateChildTree(attributeDefinition, entry.getValue(), childWorkOrderServerIdsToRemove, workOrderId)) {
                    return false;
                }
            }
        }

        //the remaining work orders are to be deleted from the db
        if (!childWorkOrderServerIdsToRemove.isEmpty()) {
            // The leftovers are server IDs, but deletion works on local IDs.
            List<Long> childWorkOrderIdsToRemove = queryAssetIdsByServerIds(childWorkOrderServerIdsToRemove);

            for (long oldChildWorkOrderId : childWorkOrderIdsToRemove) {
                // Remove the childWorkOrder tree for this parent work order.
                if (!deleteAssetTree(oldChildWorkOrderId)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Insert or update a tree of child work orders.
     *
     * @param attributeDefinition
     *            The attribute definition associated with the child tree.
     * @param children
     *            The list of child work orders.
     * @param oldChildServerIds
     *            The list of the server IDs of the current work order's immediate children.
     * @param workOrderId
     *            The work order ID.
     * @return true if it succeeded.
     */
    private static boolean insertOrUpdateChildTree(AttributeDefinition attributeDefinition, WorkOrderJson[] children, Collection<Long> oldChildServerIds, long workOrderId) {
        for (WorkOrderJson childDomainItem : children) {

            // If the childDomainItem serverId exists locally...
            if (oldChildServerIds.contains(childDomainItem.getId())) {
                // update database...
                if (!updateAssetTree(childDomainItem)) {
                    return false;
                }
                // remove workOrderServer ID from the list of all the children
                oldChildServerIds.remove(childDomainItem.getId());
            } else {
                // otherwise insert it into the database...
                if (!insertAssetTree(workOrderId, childDomainItem, attributeDefinition == null ? null : attributeDefinition.getId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Inserts, updates and/or replaces the specified forms into the database, including object attributes, based on the
     * list of existing and new forms
     *
     * @param workOrderId
     *            local ID of the work order the forms belong to
     * @param formJsons
     *            list of forms to add to the work order (null form data will be ignored)
     * @return true if it succeeded
     */
    private static boolean updateFormTree(long workOrderId, List<FormJson> formJsons) {
        // A null list leaves the stored forms untouched. An empty list deletes every COMPLETE form
        // of the work order in the loop further down.
        if (formJsons != null) {

            Map<FormKey, FormData> oldForms = FormData.findByWorkOrderIdAndStatus(workOrderId,
                    Status.COMPLETE,
                    new KeyGen<FormKey, FormData>() {
                        @Override
                        public FormKey getKey(FormData item) {
                            return new FormKey(item.getFormDefinitionId(), item.getId(), item.getServerId());
                        }
                    });

            for (FormJson formJson : formJsons) {

                long serverId = formJson.getId();

                // Removing the match from oldForms marks that form as kept. The key carries 0 for
                // the local ID because the JSON only supplies the definition and server ID.
                FormData oldForm = oldForms.remove(new FormKey(formJson.getFormDefinitionId(), 0, serverId));
                if (oldForm != null) {
                    // Update its data
                    if (LogUtils.isLoggable(Log.VERBOSE)) {
                        LogUtils.v("Updating existing form " + formJson + " for work order " + workOrderId);
                    }
                    if (!updateFormTree(workOrderId, formJson, oldForm)) {
                        return false;
                    }
                } else {

                    if (LogUtils.isLoggable(Log.DEBUG)) {
                        LogUtils.d("Inserting new form " + formJson + " for work order " + workOrderId);
                    }

                    // Insert a new one
                    if (!insertFormTree(workOrderId, formJson)) {
                        return false;
                    }

                }
            }

            // Forms still in the map had no counterpart in the JSON, so they are deleted. The
            // first failed delete stops the loop.
            for (FormData oldForm : oldForms.values()) {

                if (LogUtils.isLoggable(Log.INFO)) {
                    LogUtils.i("Deleting old form " + oldForm.toString() + " which no longer exists in work order "
                            + workOrderId);
                }

                if (!FormData.delete(oldForm.getId(), Status.COMPLETE)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Deletes the address with the specified ID
     *
     * @param addressIdMatch
     *            the local ID of the address to delete
     * @return true if successful
     */
    private static boolean deleteAddress(long addressIdMatch) {
        String where = AddressColumn.ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(addressIdMatch) };
        return AddressTable.TABLE.deleteSingleItem(where, selectionArgs);
    }

    /**
     * Finds an asset by ID and removes it from the database.
     *
     * @param assetIdMatch
     *            The ID of the asset to delete.
     * @return true if deletion succeeded.
     */
    public static boolean deleteAsset(long assetIdMatch) {
        String where = WorkOrderColumn.ID + " = ?";
        String idAsString = String.valueOf(assetIdMatch);
        String[] selectionArgs = new String[] { idAsString };
        boolean result = WorkOrderTable.TABLE.deleteSingleItem(where, selectionArgs);
        // Relationship rows are removed in both directions. The result reflects only the work
        // order row delete.
        DomainItemRelationship.TABLE.delete("childDomainItem = ? OR parentDomainItem = ?", new String[] { idAsString, idAsString });
        return result;
    }

    /**
     * Delete a child work order and its forms.
     *
     * @param id
     *            ID of asset to remove.
     * @return true if it succeeded.
     */
    public static boolean deleteAssetTree(long id) {
        // The ID is checked before anything is deleted. Forms go first, then the asset row and its
        // relationships.
        AbstractIdentityModel.assertIds(id, null);

        try {
            FormData.deleteByWorkOrderId(id);
        } catch (DataStoreException dse) {
            LogUtils.e("Error deleting forms for child work order: " + id + ": " + dse.getMessage(), dse);
            return false;
        }

        return deleteAsset(id);
    }

    /**
     * Deletes the work order with the specified ID
     *
     * @param workOrderIdMatch
     *            The ID of the work order to delete
     * @return true if successful
     */
    public static boolean deleteWorkOrder(long workOrderIdMatch) {
        String where = WorkOrderColumn.ID + " = ?";
        String idAsString = String.valueOf(workOrderIdMatch);
        String[] selectionArgs = new String[] { idAsString };
        boolean result = WorkOrderTable.TABLE.deleteSingleItem(where, selectionArgs);
        DomainItemRelationship.TABLE.delete("childDomainItem = ? OR parentDomainItem = ?", new String[] { idAsString, idAsString });
        return result;
    }

    /**
     * Used to get all telog site domain items
     *
     * @return map of telog site domain items
     */
    public static Map<String, DomainItem> getTelogSiteDomainItems() {
        // Make the telog url for matching
        GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false,
                State.getInstance().getCurrentUserId(), "TELOG_DHS_TWA_URL");
        // The base URL is the configured parameter value plus "/api/sites/", and items are matched
        // on that base URL.
        String relatedBaseUrl = globalParameterData.getVal() + "/api/sites/";

        return DomainItem.findByBaseUrl(relatedBaseUrl);
    }
    /**
     * Used to delete all telog sites Domain Items
     *
     * @return void
     */
    public static void deleteTelogSiteWorkorders() {
        // Get TMO domain item work order type id
        DomainItemClassification siteClassification = DomainItemClassification.findByShortCode(false,
                DomainItemClassification.ShortCodes.TMO.getShortCode());
        WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(siteClassification.getId());

        // WHere command to select domain item work ordertype and the base url
        String where = WorkOrderColumn.WORKORDERTYPE_ID + " = ? AND "
                + WorkOrderColumn.externalDomainItemUrl + " = ?";
        // The type ID is resolved through the classification short code.
        String idAsString = String.valueOf(workOrderTypeData.getId());

        // Make the telog url for matching
        GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false,
                State.getInstance().getCurrentUserId(), "TELOG_DHS_TWA_URL");
        String relatedBaseUrl = globalParameterData.getVal() + "/api/sites/";

        String[] selectionArgs = new String[] { idAsString, relatedBaseUrl };

        // Delete domain item relationship items before work orders
        String query = "DELETE FROM " + DomainItemRelationship.TABLE.getTableName() + " where parentDomainItem IN (SELECT id FROM "
                + "workorder" + " where " + WorkOrderColumn.WORKORDERTYPE_ID + " = "
                + idAsString + ")";
        // Relationships are selected through a subquery on the work order table. This must run
        // before the work order rows are deleted, or the subquery would match nothing. It covers
        // every work order of this type, while the delete below only removes rows whose URL
        // matches.
        DomainItemRelationship.TABLE.execSQL(false, query);

        WorkOrderTable.TABLE.delete(where, selectionArgs);
    }
    /**
     * Used to delete all telog recorder Domain Items
     *
     * @return void
     */
    public static void deleteTelogRTUWorkorders() {
        // Get RTU domain item work order type id
        DomainItemClassification rtuClassification = DomainItemClassification.findByShortCode(false,
                DomainItemClassification.ShortCodes.RTU.getShortCode());
        WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(rtuClassification.getId());

        // WHere command to select domain item work ordertype and the base url
        String where = WorkOrderColumn.WORKORDERTYPE_ID + " = ? AND "
                + WorkOrderColumn.externalDomainItemUrl + " = ?";
        String idAsString = String.valueOf(workOrderTypeData.getId());

        // Make the telog url for matching
        GlobalParameterData globalParameterData = ConfigData.queryGlobalParameter(false,
                State.getInstance().getCurrentUserId(), "TELOG_DHS_TWA_URL");
        String relatedBaseUrl = globalParameterData.getVal() + "/api/recorders/";

        String[] selectionArgs = new String[] { idAsString, relatedBaseUrl };

        // Delete domain item relationship items before work orders
        String query = "DELETE FROM " + DomainItemRelationship.TABLE.getTableName() + " where parentDomainItem IN (SELECT id FROM "
                + "workorder" + " where " + WorkOrderColumn.WORKORDERTYPE_ID + " = "
                + idAsString + ")";
        // The subquery reads the work order table, so relationships go before the rows they point
        // at.
        DomainItemRelationship.TABLE.execSQL(false, query);

        // Also delete relationships where an RTU with an external ID is the child
        query = "DELETE FROM " + DomainItemRelationship.TABLE.getTableName() + " where childDomainItem IN (SELECT id FROM "
                + "workorder" + " where " + WorkOrderColumn.WORKORDERTYPE_ID + " = "
                + idAsString + " AND " + WorkOrderColumn.externalDomainItemId + " IS NOT NULL )";
        // This also removes relationships where an item of this type is the child, but only for
        // items that carry an external domain item ID.
        DomainItemRelationship.TABLE.execSQL(false, query);

        WorkOrderTable.TABLE.delete(where, selectionArgs);
    }
    /**
     * Used to delete all cityworks inspection Domain Items
     *
     * @return void
     */
    public static void deleteCityworksInspectionsDomainItems() {
        // Get CityWorks Inspections domain item work order type id
        DomainItemClassification inspectionClassification = DomainItemClassification.findByShortCode(false,
                DomainItemClassification.ShortCodes.CWI.getShortCode());
        WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(inspectionClassification.getId());

        // Where command to select domain item work order type and the base url
        String where = WorkOrderColumn.WORKORDERTYPE_ID + " = ? AND "
                + WorkOrderColumn.externalDomainItemUrl + " = ?";
        String idAsString = String.valueOf(workOrderTypeData.getId());

        // Make the inspection url for matching
        String relatedBaseUrl = BaseUrlHelper.getBaseUrl() + "services/Ams/Inspection/ByIds";

        String[] selectionArgs = new String[] { idAsString, relatedBaseUrl };

        // Delete domain item relationship items before work orders
        String query = "DELETE FROM " + DomainItemRelationship.TABLE.getTableName() + " where parentDomainItem IN (SELECT id FROM "
                + "workorder" + " where " + WorkOrderColumn.WORKORDERTYPE_ID + " = " + idAsString + ")";
        // This must run before the work order delete, or the subquery finds no IDs. It covers
        // every item of this type, not only those whose URL matches.
        DomainItemRelationship.TABLE.execSQL(false, query);

        WorkOrderTable.TABLE.delete(where, selectionArgs);
    }

    /**
     * Used to delete all telog domainItemRelationship Items for the specified rtu
     *
     * @return void
     */
    public static void deleteTelogRTUDomainItemRelationship(long domainItemId) {
        DomainItemRelationship.TABLE.delete("parentDomainItem = ? OR childDomainItem = ?",
                new String[] { String.valueOf(domainItemId), String.valueOf(domainItemId) });
    }
    /**
     * Used to delete all completed domainItemRelationship Items for the specified parent attribute definition
     *
     * @param parentAttributeDefinitionId
     *            The Id of the parent attribute definition whose domainItemRelationships need to be deleted
     * @return void
     */
    public static void deleteCityworksDomainItemRelationship(long parentAttributeDefinitionId) {
        // Only COMPLETE relationship rows for that parent definition are removed.
        DomainItemRelationship.TABLE.delete("parentAttributeDefinition = ? AND status = ?",
                new String[] { String.valueOf(parentAttributeDefinitionId), Status.COMPLETE.name() });
    }
    /**
     * Used to delete all Leak Alerts
     *
     * @return void
     */
    public static void deleteLeakAlerts() {
        // Get a list of all LeakAlert Work Order Types
        List<WorkOrderTypeData> workOrderTypeDataList =
                ConfigData.queryAllLeakAlertWorkOrderTypes(false);
        // Each type is deleted separately, so an empty type list deletes nothing.
        for(WorkOrderTypeData workOrderTypeData : workOrderTypeDataList) {
            String where = WorkOrderColumn.WORKORDERTYPE_ID + " = ?";
            String idAsString = String.valueOf(workOrderTypeData.getId());
            String[] selectionArgs = new String[]{idAsString};
            WorkOrderTable.TABLE.delete(where, selectionArgs);
        }
    }


    /**
     * Deletes all data relating to a specific work order from the database.
     *
     * @param workOrderServerId
     *            The server ID of the work order.
     * @return true if it succeeded.
     */
    public static boolean deleteWorkOrderTree(long workOrderServerId) {
        // The work order is found by server ID among COMPLETE rows only. If none is found, the
        // method returns false without deleting anything.
        DomainItem workOrder = queryWorkOrder(null, workOrderServerId);
        if (workOrder != null) {
            long workOrderId = workOrder.getId();

            try {
                FormData.deleteByWorkOrderId(workOrderId);
            } catch (DataStoreException dse) {
                LogUtils.e(dse.getMessage(), dse);
                return false;
            }

            // Get the list of child work order ids
            List<Long> assetIds = queryAssetIdsForWorkOrder(workOrderId);
            for (long assetId : assetIds) {
                // Remove the child work order and its forms for this work order.
                if (!deleteAssetTree(assetId)) {
                    return false;
                }
            }

            // Get the address.
            Long addressId = workOrder.getAddressId();
            // Work orders without an address skip the address delete.
            if (addressId != null) {
                if (!deleteAddress(addressId)) {
                    return false;
                }
            }

            // Remove this work order.
            return deleteWorkOrder(workOrderId);
        } else {
            LogUtils.e("Can't delete work order that doesn't exist locally, serverId: " + workOrderServerId);
            return false;
        }
    }

    /**
     * Retrieves the latest sync date for a given user.
     *
     * @param userId
     *            ID of the user to query.
     * @return The aggregate sync date or null if it could not be found.
     */
    public static Date queryLastSyncDate(long userId) {

        String where = WorkSyncTable.WorkSyncColumn.USER_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(userId) };

        WorkSyncData workSync = WorkSyncTable.TABLE.querySingleItem(false, where, selectionArgs);
        // This is null when the user has no sync row, for example after clearAll.
        return workSync == null ? null : workSync.getTimestamp();
    }

    /**
     * Inserts a sync data object.
     *
     * @param workSync
     *            Sync data object to insert.
     * @return ID of newly inserted sync data object, or -1 for failure.
     */
    public static long insertSync(WorkSyncData workSync) {
        return WorkSyncTable.TABLE.insert(workSync);
    }

    /**
     *
     * @param workOrderId
     *            id of the workorder
     * @param userId
     *            id of the user
     */
    public static boolean updateWorkOrderAssignedToUser(long workOrderId, long userId) {
        ContentValues values = new ContentValues();
        DbUtils.put(values, WorkOrderColumn.ASSIGNEDTOUSER_ID, userId);
        String where = WorkOrderColumn.ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(workOrderId) };
        return WorkOrderTable.TABLE.updateSingleItem(where, selectionArgs, values);
    }

    /**
     * Checks whether the Domain item is valid (has related work orders
     *
     * @param childDomainItem
     *            domain item
     * @return true if valid, else false
     **/
    public static boolean isValidChildDomainItem(DomainItem childDomainItem) {
        AssetListItem assetListItem = BaseFormHelper.getAssetListItem(childDomainItem,
                State.getInstance().getCurrentModuleId());
        // The child is valid when a stored item exists with its related ID and the work order type
        // cached for its asset list item.
        DomainItem domainItem = DomainItem.findByRelatedIdAndType(childDomainItem.getRelatedId(),
                AssetListItem.linkedWorkorderTypeCache.get(assetListItem));
        return domainItem != null;
    }
}
