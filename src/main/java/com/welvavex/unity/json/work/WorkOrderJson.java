/*
 * Builds the JSON form of a work order from a local DomainItem record, and also serves as the
 * object Jackson fills when such a payload is read back. The full constructor copies scalar
 * fields, converts stored value strings through the work order type's attribute definitions, and
 * (unless only basic properties are requested) gathers completed forms, attachments pending sync,
 * child work orders, related items and audits. Children are built by calling the same constructor
 * recursively, so a whole tree is assembled in one call. When only modified data is wanted, forms
 * and child work orders are filtered against the id sets held by the State singleton. validate and
 * preValidate walk the same tree.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Multimap;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.json.config.UserJson;
import com.welvavex.unity.json.config.WorkOrderStatusJson;
import com.welvavex.unity.json.config.WorkOrderTypeJson;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.model.common.ReferenceList;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.util.android.SimpleJsonObjectIdSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * With an any-setter present, JSON properties that match no setter are passed to set and kept in
 * values rather than failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkOrderJson extends AbstractModel implements IJsonObject {
    private static final long serialVersionUID = -1L;

    private String externalId;
    private MapGeometry geometry;
    /**
     * Every reference field marked like this is written through SimpleJsonObjectIdSerializer; the
     * matching id getters below report -1 when the reference is null.
     */
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private WorkOrderTypeJson workOrderType = null;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private WorkOrderStatusJson workOrderStatus = null;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private SimpleJsonObject workOrderPriority = null;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private SimpleJsonObject workOrderReason = null;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private SimpleJsonObject organisationalUnit = null;
    private String notes;
    private Date creationDate;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private UserJson createdBy;
    private Date lastUpdated;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private UserJson lastUpdatedBy;
    @JsonSerialize(using = SimpleJsonObjectIdSerializer.class)
    private UserJson assignedTo;
    private String displayName;
    private String displayType;

    //used for GeoServices lookup
    private String relatedItemType;
    private String relatedItemId1;
    private String relatedItemId2;

    private Date projectedStartDate;
    private Date projectedEndDate;
    /**
     * Stays null when the work order has no address id or no address row is found; validate on a
     * top-level work order then replaces null with an empty AddressJson.
     */
    private AddressJson address = null;
    /**
     * setForms always assigns a fresh list, so once it has been called this is never null, even
     * for a null array.
     */
    private List<FormJson> forms;
    /**
     * Primary children only: the constructor fills this from children whose grouping attribute id
     * is null, and only when at least one child survives filtering.
     */
    private List<WorkOrderJson> children;
    private List<Audit> audits;
    /**
     * Only assigned by the constructor when relatedItemType contains "GeoServices"; it then holds
     * a single entry keyed by the related base URL.
     */
    private Map<String, ReferenceList> assets;
    private Map<String, ? extends Object> extensions;
    /**
     * Attribute column name to sync-format value; the any-getter flattens these entries into
     * top-level JSON properties, and the any-setter collects unmatched properties back into it.
     */
    private Map<String, Object> values;

    /**
     * Populated by the constructor only when attachments use Amazon S3 storage and at least one is
     * pending sync.
     */
    private List<AttachmentData> attachments;

    /**
     * Attribute column name to the child work orders linked through that attribute; the
     * constructor builds it as a LinkedHashMap so keys follow the multimap's key order.
     */
    private Map<String, WorkOrderJson[]> _relatedItems;

    /**
     * Gives Jackson an empty instance to fill through the setters and the any-setter.
     */
    public WorkOrderJson() {

    }

    /**
     * Builds the full payload, with forms, children, attachments and audits, not just the basic
     * properties.
     */
    public WorkOrderJson(final DomainItem workOrderDomainItem, boolean includeOnlyModified) {
        this(workOrderDomainItem, false, includeOnlyModified);
    }

    /**
     * The id prefers the server id and falls back to the local id when the record was never
     * synced. When includeOnlyModified is true, only forms and children whose ids appear in
     * State's modified sets are kept. Children are always built with full properties, whatever
     * isOnlyBasicProperties says for the parent.
     */
    public WorkOrderJson(final DomainItem workOrderDomainItem, boolean isOnlyBasicProperties, boolean includeOnlyModified) {
        // add work order id
        setId(workOrderDomainItem.getServerId() == null ? workOrderDomainItem.getId() : workOrderDomainItem.getServerId());
        setVersion(workOrderDomainItem.getVersion());
        // Always marked active; nothing in the record is read for this flag.
        this.setActive(true);
        // default properties
        setGeometry(workOrderDomainItem.getGeometry());
        setExternalId(workOrderDomainItem.getExternalId());
        // A stored type or status id of -1 means none, so the field is left null and validate
        // reports it as missing.
        setWorkOrderType(workOrderDomainItem.getWorkOrderTypeId() == -1 ? null : new WorkOrderTypeJson(workOrderDomainItem.getWorkOrderTypeId()));
        setWorkOrderStatus(workOrderDomainItem.getWorkOrderStatusId() == -1 ? null : new WorkOrderStatusJson(workOrderDomainItem.getWorkOrderStatusId()));
        setWorkOrderReason(SimpleJsonObject.Companion.create(workOrderDomainItem.getWorkOrderReasonId()));
        setWorkOrderPriority(SimpleJsonObject.Companion.create(workOrderDomainItem.getWorkOrderPriorityId()));
        setOrganisationalUnit(SimpleJsonObject.Companion.create(workOrderDomainItem.getOrganisationalUnitId()));
        // add other properties
        setNotes(workOrderDomainItem.getNotes());
        setCreationDate(workOrderDomainItem.getCreationDate());
        setLastUpdated(workOrderDomainItem.getLastUpdated());
        setLastUpdatedBy(UserJson.create(workOrderDomainItem.getLastUpdatedByUserId()));
        setCreatedBy(UserJson.create(workOrderDomainItem.getCreatedByUserId()));
        setAssignedTo(UserJson.create(workOrderDomainItem.getAssignedToUserId()));
        setProjectedStartDate(workOrderDomainItem.getProjectedStartDate());
        setProjectedEndDate(workOrderDomainItem.getProjectedEndDate());
        setExtensions(workOrderDomainItem.getExtensions());
        // Returns null rather than an empty map when the record has no values, so values then
        // produces no extra JSON properties.
        setValues(fromDatabaseStringsToSyncObjects(workOrderDomainItem));
        setDisplayName(workOrderDomainItem.getDisplayName());
        setDisplayType(workOrderDomainItem.getDisplayType());
        setRelatedItemType(workOrderDomainItem.getRelatedItemType());
        setRelatedItemId1(workOrderDomainItem.getRelatedItemId1());
        setRelatedItemId2(workOrderDomainItem.getRelatedItemId2());

        // This test matches any type containing "GeoServices", while the value conversion below
        // only passes "attributes" through for a type exactly equal to "GeoServices".
        if (workOrderDomainItem.getRelatedItemType() != null && workOrderDomainItem.getRelatedItemType().contains("GeoServices")) {
            final ReferenceList referenceList = new ReferenceList();
            // For example, a related id of "42" with base URL "u" gives assets = {"u": ids
            // ["42"]}.
            referenceList.setIds(Collections.singletonList(workOrderDomainItem.getRelatedId()));
            assets = new HashMap<>();
            assets.put(workOrderDomainItem.getRelatedBaseUrl(), referenceList);
        }

        final Long addressId = workOrderDomainItem.getAddressId();
        if (addressId != null) {
            // The address is looked up with the work order's own status, and a missing row leaves
            // address null instead of failing.
            AddressData addressData = WorkData.queryAddress(addressId, workOrderDomainItem.getStatus());
            setAddress(addressData == null ? null : new AddressJson(addressData));
        }

        // Basic-only mode stops here, so forms, children, related items, attachments and audits
        // all stay null.
        if (!isOnlyBasicProperties) {
            // Read once and reused for both the form attachments and the work order's own
            // attachments.
            boolean amazonS3Storage = AttachmentData.isAmazonS3Storage();

            //forms
            Map<FormData.FormKey, FormData> formsForDomainItem =
                    FormData.findByWorkOrderIdAndStatus(workOrderDomainItem.getId(), BaseDomainItem.Status.COMPLETE);

            // Entries are dropped through the iterator because removing from the map directly
            // while looping over its entry set would throw ConcurrentModificationException.
            if (includeOnlyModified) {
                Iterator<Entry<FormData.FormKey, FormData>> it = formsForDomainItem.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<FormData.FormKey, FormData> entry = it.next();
                    FormData fd = entry.getValue();

                    if (!State.getInstance().getModifiedFormIds().contains(fd.getId())) {
                        it.remove();
                    }
                }
            }

            // Sized after filtering so setFormsAndAttachments can fill every slot in order; a size
            // taken before the removals would leave trailing nulls.
            FormJson formJsons[] = new FormJson[formsForDomainItem.size()];
            setFormsAndAttachments(amazonS3Storage, formJsons, formsForDomainItem);

            // Set children on work order JSON
            Multimap<Long, DomainItem> domainItemChildrenGroupedByAttributeId = DomainItem.findChildrenGroupedByAttribute(workOrderDomainItem.getId());
            // With no children at all, the config lookups are skipped and both children and
            // _relatedItems stay null.
            if (!domainItemChildrenGroupedByAttributeId.isEmpty()) {
                WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderDomainItem.getWorkOrderTypeId());
                //attribute id -> attribute definition map
                Map<Long, AttributeDefinition> attrDefnI2DMap = ConfigData.getAttributeDefinitionMapById(workOrderType.getFormDefinitionId());

                Map<String, WorkOrderJson[]> pushChildren = new LinkedHashMap<String, WorkOrderJson[]>();

                for (Long attributeId : domainItemChildrenGroupedByAttributeId.keySet()) {
                    Collection<DomainItem> currDomainItemRelatedChildren = domainItemChildrenGroupedByAttributeId.get(attributeId);
                    ArrayList<WorkOrderJson> currDomainItemPushChildren = new ArrayList<WorkOrderJson>();
                    // In modified-only mode a child not in State's modified related ids is left
                    // out entirely; included children pass the same flag down, so their forms and
                    // grandchildren are filtered the same way.
                    for (DomainItem childDI : currDomainItemRelatedChildren) {
                        if (includeOnlyModified) {
                            if (State.getInstance().getModifiedRelatedWorkOrderIds().contains(childDI.getId())){
                                WorkOrderJson newPush = new WorkOrderJson(childDI, false, true);
                                currDomainItemPushChildren.add(newPush);
                            }
                        } else {
                            WorkOrderJson newPush = new WorkOrderJson(childDI, false, false);
                            currDomainItemPushChildren.add(newPush);
                        }
                    }

                    // A null attribute id marks primary children, which go into children rather
                    // than _relatedItems.
                    if (attributeId == null) {
                        LogUtils.i("Pushing children for work order: " + workOrderDomainItem + " count: " + currDomainItemPushChildren.size());
                        if (currDomainItemPushChildren.size() > 0) {
                            //null column is for the primary children
                            this.children = currDomainItemPushChildren;
                        }
                    } else {
                        AttributeDefinition attributeDefinition = attrDefnI2DMap.get(attributeId);

                        //the key for the child items is based on the column name, and the values are the related items themselves
                        LogUtils.i("Pushing children for work order attribute: " + attributeDefinition + " domain item: " + workOrderDomainItem + " count: " + currDomainItemPushChildren.size());
                        // Empty groups get no key, so a reader never sees an attribute with an
                        // empty array.
                        if (currDomainItemPushChildren.size() > 0) {
                            pushChildren.put(attributeDefinition.getColumnName(), currDomainItemPushChildren.toArray(new WorkOrderJson[currDomainItemPushChildren.size()]));
                        }
                    }
                }
                // Left null rather than set to an empty map when no attribute group has any
                // children.
                if (!pushChildren.isEmpty()) {
                    set_relatedItems(pushChildren);
                }
            }

            if (amazonS3Storage) {
                List<AttachmentData> attachments = AttachmentData.findAttachmentsPendingSync(workOrderDomainItem.getId());
                // A null or empty result leaves attachments null, so no empty list is written.
                if (attachments != null && !attachments.isEmpty()) {
                    setAttachments(attachments);
                }
            }

            // Audits are looked up by the local id, even when the JSON id above was taken from the
            // server id.
            this.audits = Audit.findByReferenceInternalIdAndAuditDateStart(workOrderDomainItem.getId(), null, true);
        }
    }

    /**
     * Only keys defined on the type's form definition survive: a String value goes through the
     * attribute type's fromDatabaseStringToSyncObject, any other non-null value is kept unchanged
     * with a warning, and a null value is stored as null. For example, with {"depth": "12",
     * "junk": "x"} and only depth defined, the result holds the converted depth and junk is
     * dropped with a warning.
     */
    private Map<String, Object> fromDatabaseStringsToSyncObjects(DomainItem workOrderDomainItem) {
        Map<String, Object> result = null;

        if (workOrderDomainItem.getValues() != null && !workOrderDomainItem.getValues().isEmpty()) {
            result = new LinkedHashMap<String, Object>();
            // Translating attribute values to objects
            WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderDomainItem.getWorkOrderTypeId());
            // Requires the record's type id to resolve to a configured type, because
            // getFormDefinitionId is called on the lookup result without a check.
            final long formDefinitionId = workOrderType.getFormDefinitionId();
            Map<String, AttributeDefinition> formAttribDefinitionsMap = ConfigData.getAttributeDefinitionMap(formDefinitionId);
            for (Entry<String, Object> valueEntry : workOrderDomainItem.getValues().entrySet()) {
                //GeoServices attribute values are passed through without conversion
                if (valueEntry.getKey().equals("attributes") && "GeoServices".equals(workOrderDomainItem.getRelatedItemType())) {
                    result.put(valueEntry.getKey(), valueEntry.getValue());
                } else {
                    AttributeDefinition attr = formAttribDefinitionsMap.get(valueEntry.getKey());
                    if (attr != null) {
                        // Stays null when the stored value is null, so the key is still written
                        // with a null value.
                        Object syncObj = null;
                        if (valueEntry.getValue() instanceof String) {
                            syncObj = attr.getBaseAbstractType().fromDatabaseStringToSyncObject(attr, String.valueOf(valueEntry.getValue()));
                        } else if (valueEntry.getValue() != null) {
                            LogUtils.w("Unexpected type for attribute value: " + valueEntry.getValue() + " attribute " + attr.getColumnName());
                            syncObj = valueEntry.getValue();
                        }
                        result.put(valueEntry.getKey(), syncObj);
                    } else {
                        LogUtils.w("Attribute not defined on form definition for domain item " + workOrderDomainItem + ": " + valueEntry.getKey());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The array must be exactly as long as the map, since j advances once per form; every slot is
     * then filled in the map's iteration order.
     */
    private void setFormsAndAttachments(boolean amazonS3Storage, FormJson formJsons[], Map<FormData.FormKey, FormData> formsForDomainItem) {
        int j = 0;
        for (FormData fd : formsForDomainItem.values()) {
            FormJson formJson = BaseFormHelper.getPushRequestFormJson(fd);
            if (amazonS3Storage) {
                List<AttachmentData> formAttachments = AttachmentData.findAttachmentsPendingSync(fd.getId());
                if (formAttachments != null && !formAttachments.isEmpty()) {
                    // Attachments are attached per form only when S3 storage is in use and some
                    // are pending for that form's id.
                    formJson.setAttachments(formAttachments);
                }
            }
            formJsons[j++] = formJson;
        }
        // setForms copies the array into a new list and skips null slots with a warning.
        setForms(formJsons);
    }

    /**
     * Kept out of the JSON; it only tells callers which payload kind this object is.
     */
    @JsonIgnore
    public JsonDataType getJsonDataType() {
        return JsonDataType.WORK_ORDER;
    }

    /**
     * Validates required fields are populated before attempting to persist this object.
     *
     * @throws DataValidationException if a required field is not present
     */
    public void validate() throws DataValidationException {
        // Validates as a top-level work order, so a missing externalId is logged and an empty
        // address is created.
        validate(false);
    }
    /**
     * Nested parts are checked first, so a bad address, form or child throws before this object's
     * own fields are examined. For related items only their forms are validated, while primary
     * children are validated in full as child work orders.
     */
    public void validate(boolean isChildWorkOrder) throws DataValidationException {
        if (address != null) {
            address.validate();
        }

        if (forms != null) {
            for (FormJson form : forms) {
                form.validate();
            }
        }

        if (_relatedItems != null) {
            for (Entry<String, WorkOrderJson[]> entry : _relatedItems.entrySet()) {
                for (WorkOrderJson child : entry.getValue()) {
                    if (child.forms != null) {
                        for (FormJson form : child.forms) {
                            form.validate();
                        }
                    }
                }
            }
        }

        if (children != null) {
            for (WorkOrderJson child : children) {
                child.validate(true);
            }
        }

        // Collects every missing required property so a single exception names all of them.
        List<String> missingFields = new ArrayList<String>();

        /*
         * required properties
         */
        if (id < 0) {
            // Only a negative id is reported; an id of 0 passes this check.
            missingFields.add(DomainItem.Property.id.toString());
        }
        if (geometry == null) {
            missingFields.add(DomainItem.Property.geometry.toString());
        }
        // A missing externalId is only logged, never added to missingFields, and child work orders
        // are not checked at all.
        if (!isChildWorkOrder && TextUtils.isEmpty(externalId)) {
            LogUtils.e("Work order JSON " + this + " is missing expected field 'externalId'");
        }
        // A type or status object carrying id -1 counts as missing, the same as null.
        if (workOrderType == null || workOrderType.getId() == -1) {
            missingFields.add(DomainItem.Property.workOrderType.toString());
        }
        if (workOrderStatus == null || workOrderStatus.getId() == -1) {
            missingFields.add(DomainItem.Property.workOrderStatus.toString());
        }
        /* WorkOrderPriority and workOrderReason are not required */


        //ensure a top-level work order has an address object (with empty values)
        if (address == null) {
            // This mutation happens before the exception below, so a failing top-level work order
            // still ends up with an empty address.
            if (!isChildWorkOrder) {
                address = new AddressJson();
            }
        }

        // Throws with this object and the collected property names; when nothing is missing the
        // method returns normally.
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    /**
     * Cleans up the forms of this work order and its child work orders for problems that may be
     * resolved automatically and not result in a data validation error.
     */
    public void preValidate(Map<Long, Collection<AttributeDefinition>> formValidationMap) {
        // Unlike validate, this recurses fully into each related item as well as each child, so
        // their forms and nested children are cleaned too.
        if (forms != null) {
            for (FormJson form : forms) {
                form.preValidate(formValidationMap);
            }
        }

        if (_relatedItems != null) {
            for (Entry<String, WorkOrderJson[]> entry : _relatedItems.entrySet()) {
                for (WorkOrderJson childDomainItem : entry.getValue()) {
                    childDomainItem.preValidate(formValidationMap);
                }
            }
        }

        if (children != null) {
            for (WorkOrderJson child : children) {
                child.preValidate(formValidationMap);
            }
        }
    }

    public String toString() {
        // Builds the log text from id and externalId; validate's log message uses it.
        return LogUtils.toStringWithValidId(id, externalId);
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * External ID of the work order
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * @return free-form notes if populated
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Free-form comments relevant to the current work order
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * @return geometry location
     */
    public MapGeometry getGeometry() {
        return geometry;
    }

    /**
     * Location for job.
     */
    public void setGeometry(MapGeometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Each id getter like this returns -1 when its reference is null, and is kept out of the JSON
     * so only the reference object is written.
     */
    @JsonIgnore
    public long getOrganisationalUnitId() {
        return organisationalUnit == null ? -1 : organisationalUnit.getId();
    }

    public SimpleJsonObject getOrganisationalUnit() {
        return organisationalUnit;
    }

    public void setOrganisationalUnit(SimpleJsonObject organisationalUnit) {
        this.organisationalUnit = organisationalUnit;
    }

    @JsonIgnore
    public long getWorkOrderPriorityId() {
        return workOrderPriority == null ? -1 : workOrderPriority.getId();
    }

    public SimpleJsonObject getWorkOrderPriority() {
        return workOrderPriority;
    }

    public void setWorkOrderPriority(SimpleJsonObject workOrderPriority) {
        this.workOrderPriority = workOrderPriority;
    }

    @JsonIgnore
    public long getWorkOrderReasonId() {
        return workOrderReason == null ? -1 : workOrderReason.getId();
    }

    public SimpleJsonObject getWorkOrderReason() {
        return workOrderReason;
    }

    public void setWorkOrderReason(SimpleJsonObject workOrderReason) {
        this.workOrderReason = workOrderReason;
    }

    @JsonIgnore
    public long getWorkOrderTypeId() {
        return workOrderType == null ? -1 : workOrderType.getId();
    }

    public SimpleJsonObject getWorkOrderType() {
        return workOrderType;
    }

    public void setWorkOrderType(WorkOrderTypeJson workOrderType) {
        this.workOrderType = workOrderType;
    }

    @JsonIgnore
    public long getWorkOrderStatusId() {
        return workOrderStatus == null ? -1 : workOrderStatus.getId();
    }

    public SimpleJsonObject getWorkOrderStatus() {
        return workOrderStatus;
    }

    public void setWorkOrderStatus(WorkOrderStatusJson workOrderStatus) {
        this.workOrderStatus = workOrderStatus;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @JsonIgnore
    public long getCreatedByUserId() {
        return createdBy == null ? -1 : createdBy.getId();
    }

    public UserJson getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserJson createdBy) {
        this.createdBy = createdBy;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @JsonIgnore
    public long getLastUpdatedByUserId() {
        return lastUpdatedBy == null ? -1 : lastUpdatedBy.getId();
    }

    public UserJson getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(UserJson lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    @JsonIgnore
    public long getAssignedToUserId() {
        return assignedTo == null ? -1 : assignedTo.getId();
    }

    public UserJson getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(UserJson assignedTo) {
        this.assignedTo = assignedTo;
    }

    public Date getProjectedStartDate() {
        return projectedStartDate;
    }

    public void setProjectedStartDate(Date projectedStartDate) {
        this.projectedStartDate = projectedStartDate;
    }

    public Date getProjectedEndDate() {
        return projectedEndDate;
    }

    public void setProjectedEndDate(Date projectedEndDate) {
        this.projectedEndDate = projectedEndDate;
    }

    public Map<String, ?> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, ? extends Object> extensions) {
        this.extensions = extensions;
    }

    /**
     * Each entry in values is written as a top-level JSON property beside the named fields; a null
     * map adds nothing.
     */
    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    public WorkOrderJson setValues(Map<String, Object> values) {
        this.values = values;
        return this;
    }

    /**
     * Creates the map on first use with insertion order kept; a repeated key overwrites the
     * earlier value.
     */
    @JsonAnySetter
    public void set(String key, Object value) {
        if (values == null) {
            values = new LinkedHashMap<String, Object>();
        }
        values.put(key, value);
    }

    /**
     * The name is given explicitly so the property keeps its leading underscore in the JSON.
     */
    @JsonGetter("_relatedItems")
    public Map<String, WorkOrderJson[]> get_relatedItems() {
        return _relatedItems;
    }

    @JsonSetter("_relatedItems")
    public WorkOrderJson set_relatedItems(Map<String, WorkOrderJson[]> relatedItems) {
        this._relatedItems = relatedItems;
        return this;
    }

    public String getRelatedItemType() {
        return relatedItemType;
    }

    public WorkOrderJson setRelatedItemType(String relatedItemType) {
        this.relatedItemType = relatedItemType;
        return this;
    }

    public String getRelatedItemId1() {
        return relatedItemId1;
    }

    public WorkOrderJson setRelatedItemId1(String relatedItemId1) {
        this.relatedItemId1 = relatedItemId1;
        return this;
    }

    public String getRelatedItemId2() {
        return relatedItemId2;
    }

    public WorkOrderJson setRelatedItemId2(String relatedItemId2) {
        this.relatedItemId2 = relatedItemId2;
        return this;
    }

    public AddressJson getAddress() {
        return address;
    }

    public void setAddress(AddressJson address) {
        this.address = address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public Map<String, ReferenceList> getAssets() {
        return assets;
    }

    public void setAssets(Map<String, ReferenceList> assets) {
        this.assets = assets;
    }

    public List<FormJson> getForms() {
        return forms;
    }

    /**
     * Unlike setChildren, a null array still replaces the list with an empty one.
     */
    public void setForms(FormJson[] forms) {
        this.forms = new ArrayList<FormJson>();
        if (forms != null) {
            for (FormJson form : forms) {
                if (form == null) {
                    LogUtils.w("Ignoring null form in WorkOrder JSON");
                } else {
                    this.forms.add(form);
                }
            }
        }
    }

    /**
     * Returns a fresh array copy, or null when no children were ever set.
     */
    public WorkOrderJson[] getChildren() {
        return children==null? null : children.toArray(new WorkOrderJson[children.size()]);
    }

    /**
     * Ignored for JSON so the same children are not written a second time beside getChildren.
     */
    @JsonIgnore
    public List<WorkOrderJson> getChildList() {
        return children;
    }

    /**
     * A null array leaves any existing children untouched; otherwise the list is replaced, with
     * null entries skipped and logged.
     */
    public void setChildren(WorkOrderJson[] children) {
        if (children != null) {
            this.children = new ArrayList<WorkOrderJson>();
            for (WorkOrderJson child : children) {
                if (child == null) {
                    LogUtils.w("Ignoring null child in WorkOrder JSON");
                } else {
                    this.children.add(child);
                }
            }
        }
    }

    public List<Audit> getAudits() {
        return audits;
    }

    public void setAudits(List<Audit> audits) {
        this.audits = audits;
    }

    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    /**
     * Returns this so the call can be chained, like the other fluent setters in this class.
     */
    public WorkOrderJson setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
        return this;
    }
}
