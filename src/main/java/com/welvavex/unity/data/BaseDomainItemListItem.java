/*
 * Shared base for list entries backed by a DomainItem: the constructor snapshots status, type,
 * dates, assignment and, except for assets, address, priority and new flag into fields so list
 * code reads them without touching the domain item. Column values for configurable cards come from
 * get, resolved through the work order type's attribute definitions. A separate search-text buffer
 * is filled by generateCachedSearchText from the form's card configuration and then locked so
 * later appends are ignored until unlocked.
 */
package com.welvavex.unity.data;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.formdefinition.CardConfig;
import com.welvavex.unity.json.config.formdefinition.CardProperty;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.ui.ConfigurableDomainItemHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDomainItemListItem extends FeatureListItem {

    private static final long serialVersionUID = 3997797841468122420L;

    public abstract boolean isChildDomainItem();

    /**
     * Replaceable through setDomainItem; the snapshot fields copied in the constructor are not
     * refreshed when it changes.
     */
    protected DomainItem domainItem;
    private String addressText;
    private long workOrderStatusId;
    private DomainValue workOrderPriority;
    private Date projectedStartDate;
    private Date lastUpdated;
    protected long workOrderTypeId;
    private boolean isNew;
    private Long assignedToUserId;
    private String assignedToUser;
    private final String displayType;
    protected FormDefinitionData formDefinition;
    private BaseDomainItem.Status status;


    /**
     * Pipe-separated search text, read and written only through the synchronized accessors;
     * searchTextLocked stops appends once generated.
     */
    private StringBuilder cachedSearchText;
    private boolean searchTextLocked;


    public BaseDomainItemListItem(FeatureInfo featureInfo, MapGeometry geometry, long id, String description, Map<String, Object> displayAttributes, Long serverId, DomainItem domainItem, String displayType, FormDefinitionData formDefinition) {
        super(featureInfo, geometry, id, description, displayAttributes, serverId);

        this.domainItem = domainItem;
        this.displayType = displayType;
        this.formDefinition = formDefinition;
        // A null domain item leaves every snapshot field at its default.
        if (domainItem != null) {
            // Asset items skip address, priority, projected start and the new flag.
            if (!(this instanceof AssetListItem)) {
                this.addressText = domainItem.getAddressText();
                this.workOrderPriority = domainItem.getProperty(DomainItem.Property.workOrderPriority.name());
                this.projectedStartDate = domainItem.getProjectedStartDate();
                this.isNew = domainItem.isNew();
            }
            this.workOrderStatusId = domainItem.getWorkOrderStatusId();
            this.lastUpdated = domainItem.getLastUpdated();
            this.workOrderTypeId = domainItem.getWorkOrderTypeId();
            this.assignedToUserId = domainItem.getAssignedToUserId();
            if (domainItem.getAssignedToUserId() != null) {
                // Resolves the assigned user's display name; an id with no matching user gives an
                // empty string, while no assignment leaves it null.
                UserData user = ConfigData.users.get(domainItem.getAssignedToUserId());
                this.assignedToUser = user != null ? user.getDisplayName() : "";
            }
            this.status = domainItem.getStatus();
        }
    }

    public DomainItem getDomainItem() {
        return domainItem;
    }

    public void setDomainItem(DomainItem domainItem) {
        this.domainItem = domainItem;
    }

    /**
     * Column values keyed by column name; subclasses may store nulls here to mark columns already
     * resolved.
     */
    protected final Map<String, CustomFieldData> cachedFields = new HashMap<>();

    public CustomFieldData get(String columnName) {
        CustomFieldData value = cachedFields.get(columnName);

        // When the column is not cached, the form definition of this item's work order type
        // supplies the attribute definition and the value is read from the domain item together
        // with its address; unknown columns are logged and return null.
        if (value == null && !cachedFields.containsKey(columnName)) {
            WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(getWorkOrderTypeId());
            AttributeDefinition attributeDefinition = ConfigData.getAttributeDefinitionMap(workOrderTypeData.getFormDefinitionId()).get(columnName);
            if (attributeDefinition == null) {
                LogUtils.e("Unable to find attribute definition for columnName: " + columnName);
            } else {
                Serializable rawValue = BaseFormHelper.getDomainItemFormValue(domainItem, domainItem.getAddress(), attributeDefinition);
                value = new CustomFieldData(attributeDefinition, rawValue);
            }
        }


        return value;
    }


    public String getAddressText() {
        return addressText;
    }

    public void setWorkOrderStatusId(long workOrderStatusId) {
        this.workOrderStatusId = workOrderStatusId;
    }

    public long getWorkOrderStatusId() {
        return workOrderStatusId;
    }

    public DomainValue getWorkOrderPriority() {
        return workOrderPriority;
    }

    public Date getProjectedStartDate() {
        return projectedStartDate;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public long getWorkOrderTypeId() {
        return workOrderTypeId;
    }

    public Long getAssignedToUserId() {
        return assignedToUserId;
    }

    public String getAssignedToUser() {
        return assignedToUser;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getDisplayType() {
        return displayType;
    }

    public FormDefinitionData getFormDefinition() {
        return formDefinition;
    }

    public BaseDomainItem.Status getStatus() {
        return status;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BaseDomainItemListItem setStatus(BaseDomainItem.Status status) {
        this.status = status;
        return this;
    }

    public String getDomainItemRestUrl() {
        if (domainItem != null) {
            return domainItem.getDomainItemRestUrl();
        }
        return null;
    }


    /**
     * Returns null until something has been appended.
     */
    public synchronized String getCachedSearchText() {
        return cachedSearchText == null ? null : cachedSearchText.toString();
    }

    public synchronized void clearCachedSearchText() {
        // Empties the buffer in place rather than dropping it, so later appends reuse the same
        // builder.
        if (cachedSearchText != null) cachedSearchText.delete(0, cachedSearchText.length());
    }

    public synchronized BaseDomainItemListItem appendCachedSearchText(String val) {
        // Each value is followed by a pipe: appending Main St then Open yields Main St|Open|.
        if (!searchTextLocked) {
            if (cachedSearchText == null) cachedSearchText = new StringBuilder();
            cachedSearchText.append(val).append('|');
        }
        return this;
    }

    public synchronized String generateCachedSearchText() {
        clearCachedSearchText();
        // Rebuilds from the card title, subtitle and each row of the form's card configuration, in
        // that order, then locks so further appends are ignored.
        CardConfig cardConfig = getFormDefinition().getParsedCardConfig();
        ConfigurableDomainItemHelper.applyDomainItemPropertyText(this, cardConfig.getTitle(), true);
        ConfigurableDomainItemHelper.applyDomainItemPropertyText(this, cardConfig.getSubtitle(), true);
        for (List<CardProperty> row : cardConfig.getRows()) {
            ConfigurableDomainItemHelper.applyDomainItemPropertyText(this, row, true);
        }
        setSearchTextLocked(true);
        return cachedSearchText.toString();
    }


    public boolean isSearchTextLocked() {
        return searchTextLocked;
    }

    public synchronized BaseDomainItemListItem setSearchTextLocked(boolean searchTextLocked) {
        this.searchTextLocked = searchTextLocked;
        return this;
    }


}
