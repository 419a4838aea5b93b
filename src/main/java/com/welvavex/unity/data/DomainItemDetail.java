/*
 * Carries the detail of one domain item for display and editing: the inherited geometry,
 * attributes, pages and attachments, plus address, assignee, new flag, version, external id and a
 * raw value map. It is built either from a stored DomainItem or from explicit fields.
 * createFeatureListItem turns it into a list item, reading the stored work order by id or building
 * one from this detail when none exists, and picks a form definition through ConfigData.
 * getProperty maps an attribute's value to a reference-data DomainValue through ConfigData lookup
 * tables keyed by this item's form definition.
 */
package com.welvavex.unity.data;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DomainItemDetail extends BaseDomainItemDetail {

    private static final long serialVersionUID = -1L;
    private final Long addressId;
    /**
     * No constructor sets this, so it stays null until setExtras is called.
     */
    private Map<String, Object> extras;
    protected Map<String, Object> values;

    private Long assignedToUserId;

    private boolean isNew;
    private long version;
    private String externalDomainItemId;

    public Map<String, Object> getValues() {
        return values;
    }

    public String getExternalDomainItemId() {
        return externalDomainItemId;
    }

    public DomainItemDetail(DomainItem domainItem, FeatureInfo featureInfo, String description, List<CustomFieldPage> pages,
                            Map<String, CustomFieldData> attributes, List<PhotoAttachmentInfo> attachments, List<PhotoAttachmentInfo> signatures, List<PhotoAttachmentInfo> removedAttachments,
                            Long formDefinitionId, Map<String, Object> values, String externalDomainItemId) {
        this(featureInfo, domainItem.getGeometry(), domainItem.getId(), domainItem.getServerId(), description,
                pages, attributes, attachments, signatures, removedAttachments, domainItem.getAddressId(), formDefinitionId, Long.valueOf(domainItem.getWorkOrderTypeId()),
                domainItem.getAssignedToUserId(), domainItem.getStatus(), domainItem.isNew(), values, externalDomainItemId);
        // Only this constructor copies the version; the field-by-field constructor leaves it at 0.
        this.version = domainItem.getVersion();
    }

    public DomainItemDetail(FeatureInfo featureInfo, MapGeometry geometry, long id, Long serverId, String description
            , List<CustomFieldPage> pages, Map<String, CustomFieldData> attributes, List<PhotoAttachmentInfo> attachments,
                            List<PhotoAttachmentInfo> signatures, List<PhotoAttachmentInfo> removedAttachments, Long addressId, Long formDefinitionId, Long workOrderTypeId,
                            Long assignedToUserId, BaseDomainItem.Status status, boolean isNew, Map<String, Object> values, String externalDomainItemId) {
        super(featureInfo, geometry, id, serverId, description, pages, attributes, attachments, signatures, removedAttachments, false, status, workOrderTypeId);

        this.addressId = addressId;
        // formDefinitionId is an inherited field, assigned here after the superclass constructor
        // has run.
        this.formDefinitionId = formDefinitionId;
        this.assignedToUserId = assignedToUserId;
        this.isNew = isNew;
        this.values = values;
        this.externalDomainItemId = externalDomainItemId;
    }

    @Override
    public String toString() {
        String desc;
        Map<String, CustomFieldData> attributes = getAttributes();
        // Looks for the external id attribute under "externalId" first, then "external_id", and
        // falls back to the description. Example: id 7 with an external_id value of 42 prints "7
        // ('42')".
        CustomFieldData descField = attributes.get("externalId");
        if (descField == null) {
            descField = attributes.get("external_id");
        }
        desc = descField == null ? description : String.valueOf(descField.getValue());
        return id + " ('" + desc + "')";
    }

    @Override
    public FeatureListItem createFeatureListItem() {
        // A stored work order takes precedence. When none exists for this id, one is built from
        // this detail for the current user, so the list item can still be created.
        DomainItem workOrderData = WorkData.queryWorkOrder(id);
        if (workOrderData == null) {
            workOrderData = new DomainItem(this, State.getInstance().getCurrentUserId());
        }

        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderData.getWorkOrderTypeId());
        DomainItemClassification domainItemClassification = DomainItemClassification.get(workOrderType.getDomainItemClassificationId());
        FormDefinitionData formDefinition;
        // When the work order type has a classification, that classification supplies the form
        // definition; otherwise the type's own form definition id is used.
        if (domainItemClassification != null) {
            formDefinition = ConfigData.getFormDefinition(domainItemClassification.getFormDefinition());
        } else {
            formDefinition = ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
        }
        return new DomainItemListItem(featureInfo, workOrderData, getDisplayAttributes(workOrderData), formDefinition);
    }

    protected Map<String, Object> getDisplayAttributes(DomainItem workOrder) {
        Map<String, Object> displayAttributes = new HashMap<>();

        if (featureInfo != null) {
            Set<String> displayAttributeNames = featureInfo.getDisplayAttributeNames();
            for (String attributeName : displayAttributeNames) {
                Object attributeValue = DomainItem.getWorkOrderMapAttributeValue(workOrder, attributeName);
                // Names that yield no value are logged and skipped. The result therefore never
                // holds null values, and it is empty when featureInfo is null.
                if (attributeValue == null) {
                    LogUtils.e("Ignoring unknown work order field '" + attributeName + "' for renderer");
                } else {
                    displayAttributes.put(attributeName, attributeValue);
                }
            }
        }

        return displayAttributes;
    }

    // Resolves the reference data domain value of a property
    public DomainValue getProperty(String propertyString) {

        // Any missing step ends in the null return at the bottom: no attribute map for the form
        // definition, no attribute definition, no domain-value table for its reference table, or a
        // null value.
        Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData.formDefinitionAttributeDefinitions.get(formDefinitionId);
        if (attributeDefinitionMap != null) {
            AttributeDefinition attributeDefinition = attributeDefinitionMap.get(propertyString);
            if (attributeDefinition != null) {
                Map<Serializable, DomainValue>
                        domainValues = ConfigData.domainValues.get(attributeDefinition.getReferenceDataTable());
                if (domainValues != null) {
                    Object value = get(propertyString) != null ? get(propertyString).getValue() : null;
                    if (value != null) {
                        // Strings and Integers are turned into a Long key because the map's keys
                        // are Serializable, and an Integer 12 does not equal a Long 12. So both
                        // "12" and 12 look up 12L.
                        if (value instanceof String || value instanceof Integer) {
                            try {
                                long val = Long.parseLong(value.toString());
                                return domainValues.get(val);
                            } catch (NumberFormatException nfe) {
                                // Only a String that is not a whole number reaches here, since
                                // every Integer parses. Boolean text that DomainValueTable
                                // recognises looks up a Boolean key; any other text looks up the
                                // raw string.
                                Boolean booleanValue = DomainValueTable.getBooleanValue((String) value);
                                if (booleanValue != null) {
                                    return domainValues.get(booleanValue);
                                } else {
                                    return domainValues.get(value);
                                }
                            }
                        } else {
                            // Values of any other type, such as Long or Boolean, are used as the
                            // key unchanged.
                            return domainValues.get(value);
                        }
                    }
                }
            }
        }
        return null;
    }

    public Long getAddressId() {
        return addressId;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }

    public Long getAssignedToUserId() {
        return assignedToUserId;
    }

    public void setAssignedToUserId(Long assignedToUserId) {
        this.assignedToUserId = assignedToUserId;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Returns this so the call can be chained.
     */
    public DomainItemDetail setNew(boolean aNew) {
        this.isNew = aNew;
        return this;
    }

    public long getVersion() {
        return version;
    }
}
