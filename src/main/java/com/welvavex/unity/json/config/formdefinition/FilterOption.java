package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.Platform;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.SubFilterItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldSpinnerItem;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.ui.DomainItemListType;
import com.welvavex.unity.ui.FilterConfigCache;
import com.welvavex.unity.util.Tuple;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Model of a filter option
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterOption extends FormOption implements Serializable {
    private static final long serialVersionUID = 9142620331227472106L;

    @JsonIgnore
    private List<CustomFieldSpinnerItem> spinnerItems;
    @JsonIgnore
    private TreeSet<SubFilterItem> subFilterItems;
    @JsonIgnore
    private FieldType fieldType;

    // Based on the field type, either the value or the from/to dates will be populated
    @JsonIgnore
    private String value;
    @JsonIgnore
    private Date fromDate;
    @JsonIgnore
    private Date toDate;

    public List<CustomFieldSpinnerItem> getSpinnerItems() {
        return spinnerItems;
    }

    public void setSpinnerItems(List<CustomFieldSpinnerItem> spinnerItems) {
        this.spinnerItems = spinnerItems;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * Get the sub filter items for a filter.
     * 
     * @param filterConfig
     *            The filter config for retrieving filter attributes.
     * @return A tree set of SubFilterItem items.
     */
    public TreeSet<SubFilterItem> getSubFilterItems(FilterConfig filterConfig) {
        return getSubFilterItems(filterConfig.getType(), filterConfig.getClassificationId(), filterConfig
            .getParentWorkOrderTypeId(), filterConfig.getAttributeDefinitionId());
    }

    /**
     * Get the sub filter items for a filter.
     * 
     * @param domainItemListType
     *            The DomainItemListType.
     * @param classificationId
     *            The classification id.
     * @param parentDomainItemTypeId
     *            The parent domainItemType id.
     * @param attributeDefinitionId
     *            The attributeDefinitionId
     * @return A tree set of SubFilterItem items.
     */
    public TreeSet<SubFilterItem> getSubFilterItems(DomainItemListType domainItemListType, Long classificationId,
        long parentDomainItemTypeId, long attributeDefinitionId) {
        // Status and type columns read their items from FilterConfigCache instead of the stored
        // field, so setSubFilterItems has no effect on them. columnName must be non-null here. A
        // cache lookup returns null when its key is absent.
        if (this.columnName.equals(DomainItem.Property.workOrderStatus.name())) {
            // Check if we need to return domainitem or childdomainitem status list
            if (domainItemListType == DomainItemListType.CHILD_DOMAIN_ITEM) {
                // Child lists are keyed only by parent type id and attribute definition id, and
                // classificationId is ignored. reset clears this cache, so the result can be null
                // until the cache is filled again.
                return FilterConfigCache.childDomainItem_Status_SubFilterItem_Cache_By_ParentDomainItemTypeId_And_AttributeDefinitionId
                    .get(new Tuple<>(parentDomainItemTypeId, attributeDefinitionId));
            } else {
                // Domain item lists are keyed by the current module id plus classificationId. The
                // parent type id and attribute definition id are ignored.
                return this.getDomainItemStatusSubFilterItems(State.getInstance().getCurrentModuleId(),
                    classificationId);
            }
        } else if (this.columnName.equals(DomainItem.Property.workOrderType.name())) {
            // Check if we need to return domainitem or childdomainitem type list
            if (domainItemListType == DomainItemListType.CHILD_DOMAIN_ITEM) {
                return FilterConfigCache.childDomainItem_Type_SubFilterItem_Cache_By_ParentDomainItemTypeId_AttributeDefinitionId
                    .get(new Tuple<>(parentDomainItemTypeId, attributeDefinitionId));
            } else {
                return this.getDomainItemTypeSubFilterItems(State.getInstance().getCurrentModuleId(), classificationId);
            }
        }
        // All other columns use the set stored by setSubFilterItems, which may be null.
        return this.subFilterItems;
    }

    // Return the correct DomainItem status sub filters from the cache
    private TreeSet<SubFilterItem> getDomainItemStatusSubFilterItems(long moduleId, Long classificationId) {
        return FilterConfigCache.domainItemStatusSubFilterItems.get(new Tuple<>(moduleId, classificationId));
    }

    // Return the correct DomainItem type sub filters from the cache
    private TreeSet<SubFilterItem> getDomainItemTypeSubFilterItems(long moduleId, Long classificationId) {
        return FilterConfigCache.domainItemTypeSubFilterItems.get(new Tuple<>(moduleId, classificationId));
    }

    public void setSubFilterItems(TreeSet<SubFilterItem> subFilterItems) {
        this.subFilterItems = subFilterItems;
    }

    /**
     * Is just this user selected
     * 
     * @param userId
     *            The userId
     * @return True if this user is assignable and only they are checked or the user is not assignable and no one is
     *         checked.
     */
    public boolean isJustThisUserSelected(long userId) {
        boolean userIsSelected = false;
        boolean userIsAssignable = false;
        int checkedCount = 0;
        // Boxed once so equals compares Long against Long ids. equals between Long and any other
        // numeric type is false.
        Long userIdObj = Long.valueOf(userId);
        // Always looks up the domain item list with a null classification and zero ids. For status
        // or type columns that means the key (current module, null).
        for (SubFilterItem i : getSubFilterItems(DomainItemListType.DOMAIN_ITEM, null, 0, 0)) {
            if (i.isChecked()) {
                checkedCount++;
            }
            if (userIdObj.equals(i.getId())) {
                userIsAssignable = true;
                userIsSelected = i.isChecked();
            }
            // If there is more than one user checked, we can short-circuit because the result is false
            if (checkedCount > 1) {
                break;
            }
        }
        // Example: only this user checked gives true. Nobody checked with this user absent from
        // the list gives true. This user plus one other checked gives false.
        return ((userIsSelected && checkedCount == 1) || (!userIsAssignable && checkedCount == 0));
    }

    /**
     * Create the date filter display string
     * 
     * @return The date filter display string based on the from/to dates
     */
    public String createDateFilterDisplayString() {
        // Exactly one of four strings: both dates, from only, to only, or the default header when
        // neither is set.
        String dateFilterString = null;
        if (getFromDate() != null && getToDate() != null) {
            // Both are filled in
            dateFilterString = Platform.getInstance().getString(
                R.string.filter_from_to_date,
                new Object[] { BaseDateUtils.getInstance().formatDate(getFromDate()),
                        BaseDateUtils.getInstance().formatDate(getToDate()) });
        } else if (getFromDate() != null) {
            dateFilterString = Platform.getInstance().getString(R.string.filter_from_date, new Object[] {
                    BaseDateUtils.getInstance().formatDate(getFromDate()) });
        } else if (getToDate() != null) {
            dateFilterString = Platform.getInstance().getString(R.string.filter_to_date, new Object[] {
                    BaseDateUtils.getInstance().formatDate(getToDate()) });
        } else {
            // Both are empty
            dateFilterString = Platform.getInstance().getString(R.string.default_filter_sub_header);
        }
        return dateFilterString;
    }

    /**
     * Reset the filter subitems to all be checked
     * 
     * @param classificationId
     *            The classificationId for which we are resetting
     */
    public void reset(Long classificationId) {
        // Clears the typed value and the date range before the check states are reset.
        value = null;
        fromDate = null;
        toDate = null;
        // If this is the "assign to" filter, just check for the current user
        boolean assignedToFilterOption = this.columnName.equals(DomainItem.Property.assignedTo.name());

        // Check the generic filter options
        if (this.subFilterItems != null) {
            for (SubFilterItem subFilterItem : this.subFilterItems) {
                if (assignedToFilterOption) {
                    // For the assigned-to column only the current user stays checked and every
                    // other user is unchecked. Item ids must be non-null.
                    if (subFilterItem.getId().equals(State.getInstance().getCurrentUserId())) {
                        subFilterItem.setChecked(true);
                    } else {
                        subFilterItem.setChecked(false);
                    }
                } else {
                    subFilterItem.setChecked(true);
                }
            }
        }

        // Check domainItem status filter options
        Tuple<Long, Long, Void> key = new Tuple<>(State.getInstance().getCurrentModuleId(), classificationId);

        // Skips the lookup when the cache is empty. A missing key is also skipped through the null
        // check below.
        if (FilterConfigCache.domainItemStatusSubFilterItems.keySet().size() > 0) {
            TreeSet<SubFilterItem> statues = FilterConfigCache.domainItemStatusSubFilterItems.get(key);
            if (statues != null) {
                for (SubFilterItem subFilterItem : statues) {
                    subFilterItem.setChecked(true);
                }
            }
        }

        // Check domainItem type filter options
        if (FilterConfigCache.domainItemTypeSubFilterItems.keySet().size() > 0) {
            TreeSet<SubFilterItem> types = FilterConfigCache.domainItemTypeSubFilterItems.get(key);
            if (types != null) {
                for (SubFilterItem subFilterItem : types) {
                    subFilterItem.setChecked(true);
                }
            }
        }

        // Clear the childDomainItem status filter cache
        FilterConfigCache.childDomainItem_Status_SubFilterItem_Cache_By_ParentDomainItemTypeId_And_AttributeDefinitionId
            .clear();

        // Clear the childDomainItem type filter cache
        FilterConfigCache.childDomainItem_Type_SubFilterItem_Cache_By_ParentDomainItemTypeId_AttributeDefinitionId
            .clear();
    }

    /**
     * Get the "assign to" filter display string.
     * 
     * @param domainItemListType
     *            The DomainItemListType.
     * @param classificationId
     *            The classification id.
     * @param parentDomainItemTypeId
     *            The parent domainItemType id.
     * @param attributeDefinitionId
     *            The attributeDefinitionId
     * @return The "assign to" filter display string.
     */
    public String makeUserFilterString(DomainItemListType domainItemListType, Long classificationId,
        long parentDomainItemTypeId, long attributeDefinitionId) {
        String userFilterString = null;

        // Returns null for any column other than assigned-to.
        if (!this.getColumnName().equals(DomainItem.Property.assignedTo.name())) {
            return null;
        }

        int checkedItemCount = this.makeCheckedItemCount(domainItemListType, classificationId, parentDomainItemTypeId,
            attributeDefinitionId);
        // The else branch only runs when the count is zero, so it always formats as "0" followed
        // by the localized selected label.
        if (checkedItemCount != 0) {
            // Check if I am selected
            boolean iAmSelected = false;
            // currentUserId must be non-null because equals is called on it.
            Long currentUserId = State.getInstance().getCurrentUserId();
            TreeSet<SubFilterItem> usersToSearch = getSubFilterItems(domainItemListType, classificationId,
                parentDomainItemTypeId, attributeDefinitionId);
            for (SubFilterItem i : usersToSearch) {
                if (currentUserId.equals(i.getId())) {
                    iAmSelected = i.isChecked();
                    break;
                }
            }

            // If the current user is unchecked, or absent from the list, the others string is used
            // for any non-zero count.
            if (iAmSelected && checkedItemCount == 1) {
                userFilterString = Platform.getInstance().getString(R.string.default_filter_assigned_to_me);
            } else if (iAmSelected && checkedItemCount > 1) {
                userFilterString = Platform.getInstance().getString(R.string.default_filter_assigned_to_me_and_others);
            } else {
                userFilterString = Platform.getInstance().getString(R.string.default_filter_assigned_to_others);
            }
        } else {
            userFilterString = String.format(Locale.getDefault(), "%d %s", checkedItemCount, Platform.getInstance()
                .getString(R.string.filter_selected));
        }
        return userFilterString;
    }

    /**
     * Get the "assign to" filter count.
     * 
     * @param domainItemListType
     *            The DomainItemListType.
     * @param classificationId
     *            The classification id.
     * @param parentDomainItemTypeId
     *            The parent domainItemType id.
     * @param attributeDefinitionId
     *            The attributeDefinitionId
     * @return The number of users selected in the "assign to" filter.
     */
    public int makeCheckedItemCount(DomainItemListType domainItemListType, Long classificationId,
        long parentDomainItemTypeId, long attributeDefinitionId) {
        int checkedItemCount = 0;
        TreeSet<SubFilterItem> usersToSearch = getSubFilterItems(domainItemListType, classificationId,
            parentDomainItemTypeId, attributeDefinitionId);
        // The list is taken from getSubFilterItems, so for status and type columns the count comes
        // from the cache, not the stored field.
        for (SubFilterItem item : usersToSearch) {
            if (item.isChecked()) {
                checkedItemCount++;
            }
        }
        return checkedItemCount;
    }

    /**
     * Compares the stored subFilterItems field, not the cached lists returned by
     * getSubFilterItems. It uses the same fields as hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FilterOption that = (FilterOption) o;

        if (columnName != null ? !columnName.equals(that.columnName) : that.columnName != null)
            return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (spinnerItems != null ? !spinnerItems.equals(that.spinnerItems) : that.spinnerItems != null)
            return false;
        if (subFilterItems != null ? !subFilterItems.equals(that.subFilterItems) : that.subFilterItems != null)
            return false;
        if (fieldType != that.fieldType)
            return false;
        if (value != null ? !value.equals(that.value) : that.value != null)
            return false;
        if (fromDate != null ? !fromDate.equals(that.fromDate) : that.fromDate != null)
            return false;
        return !(toDate != null ? !toDate.equals(that.toDate) : that.toDate != null);
    }

    /**
     * Every field is mutable, so changing one while the option is held in a hash-based collection
     * changes its hash.
     */
    @Override
    public int hashCode() {
        int result = columnName != null ? columnName.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (spinnerItems != null ? spinnerItems.hashCode() : 0);
        result = 31 * result + (subFilterItems != null ? subFilterItems.hashCode() : 0);
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (fromDate != null ? fromDate.hashCode() : 0);
        result = 31 * result + (toDate != null ? toDate.hashCode() : 0);
        return result;
    }
}
