/*
 * Holds the filterable options of one form definition together with non-serialized context (list
 * type, parent type id, attribute definition id, form definition id, text filter) and a
 * classification id that is serialized, which together identify the config and steer its counts.
 * getFilterableAttributesForUser builds a per-user view of the options, caches it by user id and
 * hides the assignedTo option from non-supervisors; the counting methods walk that view. reset
 * clears every option and drops the per-user cache. applyFilter resets silently, copies a saved
 * Filter onto options matched by column name, then fires one update through FilterConfigUtil.
 * equals and hashCode use the identity fields only, not the options or the text filter.
 */
package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.SubFilterItem;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.config.AppFilter;
import com.welvavex.unity.json.config.Filter;
import com.welvavex.unity.json.config.FilterItem;
import com.welvavex.unity.json.config.FilterValue;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.ui.DomainItemListType;
import com.welvavex.unity.ui.FilterConfigCache;
import com.welvavex.unity.ui.ios.filter.FilterConfigUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterConfig implements Serializable {

    /**
     * Default class serial version id.
     */
    private static final long serialVersionUID = -3065077769052255486L;

    /**
     * Represents a list of the filterable attributes for a form definition.
     */
    private List<FilterOption> filterableAttributes;
    /**
     * The domain item list type for this filterConfig.
     */
    @JsonIgnore
    private DomainItemListType type;
    /**
     * The parent work order type id.
     */
    @JsonIgnore
    private long parentWorkOrderTypeId;
    /**
     * The attribute definition id.
     */
    @JsonIgnore
    private long attributeDefinitionId;

    /**
     * Per-user view cache keyed by user id, built lazily on first read and set back to null by
     * reset; setFilterableAttributes leaves it untouched, so the old view stays cached until the
     * next reset.
     */
    @JsonIgnore
    private Map<Long, List<FilterOption>> filterableAttributesForUserMap;
    /**
     * The form definition id associated with this filter.
     */
    @JsonIgnore
    private long formDefinitionId;

    /**
     * text filter.
     */
    @JsonIgnore
    private String textFilter;

    /**
     * classification id.
     */
    private Long classificationId;

    /**
     * @return this filter config class key.
     */
    public FilterConfigCache.FilterKey getFilterKey() {
        // Built from the same five fields that equals and hashCode compare, so configs that are
        // equal produce keys with equal values.
        return new FilterConfigCache.FilterKey().setFormDefinitionId(this.formDefinitionId)
                .setClassificationId(this.classificationId).setAttributeDefinitionId(this.attributeDefinitionId)
                .setParentWorkOrderTypeId(this.parentWorkOrderTypeId).setType(this.type);
    }

    public List<FilterOption> getFilterableAttributes() {
        return filterableAttributes;
    }

    public void setFilterableAttributes(List<FilterOption> filterableAttributes) {
        this.filterableAttributes = filterableAttributes;
    }

    /**
     * @return the list of filterable attributes gated by any user roles.
     */
    public List<FilterOption> getFilterableAttributesForUser() {
        // Null until first use and again after reset, so the map is created on demand.
        if (filterableAttributesForUserMap == null) {
            filterableAttributesForUserMap = new HashMap<Long, List<FilterOption>>();
        }
        // Keyed by the current user from State, so each user who reads this config gets and keeps
        // a separate list.
        long currentUserId = State.getInstance().getCurrentUserId();
        List<FilterOption> rightLookAheadWorkOrders = filterableAttributesForUserMap.get(currentUserId);
        if (rightLookAheadWorkOrders == null) {
            List<FilterOption> filterableAttributesForUser = new ArrayList<FilterOption>();
            for (FilterOption attr : filterableAttributes) {
                // The assignedTo option is dropped only when the user record exists and is not a
                // supervisor; a user id missing from ConfigData.users keeps it. Expects
                // filterableAttributes to be non-null.
                if (attr.getColumnName().equals(DomainItem.Property.assignedTo.name())) {
                    UserData user = ConfigData.users.get(currentUserId);
                    if (user != null) {
                        if (!user.isSupervisor()) {
                            continue;
                        }
                    }
                }
                filterableAttributesForUser.add(attr);
            }
            filterableAttributesForUserMap.put(currentUserId, filterableAttributesForUser);
        }
        // Returns the cached list instance itself, so every caller for this user shares it until
        // reset.
        return filterableAttributesForUserMap.get(currentUserId);
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }

    public FilterConfig setFormDefinitionId(long formDefinitionId) {
        this.formDefinitionId = formDefinitionId;
        return this;
    }

    public String getTextFilter() {
        return textFilter;
    }

    public void setTextFilter(String textFilter) {
        this.textFilter = textFilter;
    }

    public DomainItemListType getType() {
        return type;
    }

    public FilterConfig setType(DomainItemListType type) {
        this.type = type;
        return this;
    }

    public long getParentWorkOrderTypeId() {
        return parentWorkOrderTypeId;
    }

    public FilterConfig setParentWorkOrderTypeId(long parentWorkOrderTypeId) {
        this.parentWorkOrderTypeId = parentWorkOrderTypeId;
        return this;
    }

    public long getAttributeDefinitionId() {
        return attributeDefinitionId;
    }

    public FilterConfig setAttributeDefinitionId(long attributeDefinitionId) {
        this.attributeDefinitionId = attributeDefinitionId;
        return this;
    }

    /**
     * @return filter count
     */
    public int getDisplayedFilterCount() {
        // needDisplay is true here, which changes only how the assignedTo option is counted.
        return _getFilterCount(type == DomainItemListType.CHILD_DOMAIN_ITEM, true, this.classificationId,
                this.parentWorkOrderTypeId, this.attributeDefinitionId);
    }

    /**
     * same as {@link FilterConfig#getDisplayedFilterCount()} with different parameters
     * 
     * @param isChildDomainItem
     *        if this is a child domain item.
     * @param parentTypeId
     *        parent type id.
     * @param attributeDefinitionId
     *        attribute definition id.
     * 
     * @return displayed filter count
     */
    public int getDisplayedFilterCount(boolean isChildDomainItem, long parentTypeId, long attributeDefinitionId) {
        return _getFilterCount(isChildDomainItem, true, this.classificationId, parentTypeId, attributeDefinitionId);
    }

    /**
     * @return whether no filter and no text filter is applied.
     */
    public boolean isReset() {
        // Uses the non-display count, so any unchecked assignedTo sub-item keeps the config from
        // counting as reset.
        return (getFilterCount() == 0 && TextUtils.isEmpty(textFilter));
    }

    /**
     * @return filter count
     */
    public int getFilterCount() {
        return _getFilterCount(type == DomainItemListType.CHILD_DOMAIN_ITEM, false, this.classificationId,
                this.parentWorkOrderTypeId, this.attributeDefinitionId);
    }

    /**
     * same as {@link FilterConfig#getFilterCount()} with different parameters
     * 
     * @param isChildDomainItem
     *        child domain item.
     * @param parentTypeId
     *        parent type id.
     * @param attributeDefinitionId
     *        attribute definition id.
     * 
     * @return filter count.
     */
    public int getFilterCount(boolean isChildDomainItem, long parentTypeId, long attributeDefinitionId) {
        return _getFilterCount(isChildDomainItem, false, this.classificationId, parentTypeId, attributeDefinitionId);
    }

    /**
     * Counts active options, at most one per option, checking in order: a non-empty value, a date
     * option with either bound, the assignedTo option, then any other option with sub-items.
     * Example: a text option with value "abc", a date option with only a from date, and a select
     * option with five sub-items of which one is unchecked give 3. The classificationId parameter
     * shadows the field.
     */
    private int _getFilterCount(boolean isChildDomainItem, boolean needDisplay, Long classificationId,
            long parentDomainItemTypeId, long attributeDefinitionid) {
        int count = 0;
        // The initial value from type is always replaced; only isChildDomainItem decides the list
        // type passed to getSubFilterItems.
        DomainItemListType localType = type;
        if (isChildDomainItem) {
            localType = DomainItemListType.CHILD_DOMAIN_ITEM;
        } else {
            localType = DomainItemListType.DOMAIN_ITEM;
        }
        for (FilterOption filterOption : getFilterableAttributesForUser()) {
            // Fetched for every option before the branches, even when the option is counted by
            // value or date.
            TreeSet<SubFilterItem> subFilterItems = filterOption.getSubFilterItems(localType, classificationId,
                    parentDomainItemTypeId, attributeDefinitionid);
            if (!TextUtils.isEmpty(filterOption.getValue())) {
                count++;
            } else if (filterOption.getFieldType() == FieldType.FieldTypeDate
                    && (filterOption.getToDate() != null || filterOption.getFromDate() != null)) {
                count++;
            } else if (filterOption.getColumnName().equals(DomainItem.Property.assignedTo.name())) {
                // Options without sub-items add nothing.
                if (subFilterItems == null) {
                    continue;
                }
                // handle just user name special
                if (needDisplay) {
                    // For display, assignedTo counts unless isJustThisUserSelected reports true
                    // for the current user id, so a selection of just the current user adds
                    // nothing to the displayed count.
                    if (!filterOption.isJustThisUserSelected(State.getInstance().getCurrentUserId())) {
                        count++;
                    }
                } else {
                    // A single unchecked sub-item marks the option as filtered; the break stops it
                    // adding more than one. All checked means unfiltered.
                    for (SubFilterItem subFilterItem : subFilterItems) {
                        if (!subFilterItem.isChecked()) {
                            count++;
                            break;
                        }
                    }
                }
            } else {
                if (subFilterItems == null) {
                    continue;
                }
                // Same rule as above for every other option: one unchecked sub-item counts the
                // option once.
                for (SubFilterItem subFilterItem : subFilterItems) {
                    if (!subFilterItem.isChecked()) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * resets the current search filter.
     */
    public void reset() {
        this.reset(true);
    }

    private void reset(boolean fireEvent) {
        // Walks the full option list rather than the per-user view, so options hidden from this
        // user are reset too.
        for (FilterOption filterOption : filterableAttributes) {
            filterOption.reset(classificationId);
        }
        // Dropping the cache makes the next read rebuild the per-user view.
        filterableAttributesForUserMap = null;
        this.textFilter = null;
        if (fireEvent) {
            // Skipped when fireEvent is false so applyFilter can reset and apply before a single
            // update.
            FilterConfigUtil.triggerUpdate(type, this);
        }

    }

    /**
     * Retrieves the default FilterConfig for the given filter Key
     * 
     * @return The default filter config.
     */
    public Filter getDefaultFilter() {
        // Only the DOMAIN_ITEM list type has a default; any other type returns null.
        FilterConfigCache.FilterKey key = getFilterKey();
        if (key.getType() == DomainItemListType.DOMAIN_ITEM) {
            // Get the app id from state.
            long appId = State.getInstance().getCurrentModuleId();
            Module appConfig = Module.get(appId);
            if (appConfig != null) {
                // Get the filter config
                AppFilter appFilter = appConfig.getFilter();
                if (appFilter != null) {
                    // The default filter id is looked up by this config's classification id, then
                    // resolved against the saved filters of the current module.
                    String defaultDIFilterId = appFilter.getDefaultFilterByDomainItemClassificationId().get(
                            getClassificationId());
                    Filter filter = appFilter.getSavedFiltersById().get(defaultDIFilterId);
                    if (filter != null) {
                        return filter;
                    }
                    // Reached when the id has no saved filter; null is then returned, and passing
                    // that to applyFilter just resets.
                    LogUtils.w("Failed to find filter with id: " + defaultDIFilterId);
                }
            }
        }
        return null;
    }

    /**
     * Applies the provided filter if not null, otherwise resets the current filter configuration
     * 
     * @param defaultFilter
     * 
     */
    public void applyFilter(Filter defaultFilter) {
        // Reset the current config silently
        this.reset(false);
        // Because of the silent reset above, options not named in the saved filter stay in their
        // reset state.
        if (defaultFilter != null && defaultFilter.getAppliedFilters() != null) {
            LogUtils.i("Applying filter: " + defaultFilter.getName());
            if (getFilterableAttributes() != null) {
                for (FilterOption option : getFilterableAttributes()) {
                    // Applied filters are matched to options by column name.
                    FilterItem filterItem = defaultFilter.getAppliedFilters().get(option.getColumnName());
                    if (filterItem != null) {
                        apply(option, filterItem);
                    }
                }
            }
        }
        // Fire the update
        FilterConfigUtil.triggerUpdate(type, this);
    }

    private void apply(FilterOption option, FilterItem filterItem) {
        FilterItem.FilterFieldType type = filterItem.getFieldTypeEnum();
        // Dispatches on the saved item's field type; NUMERIC_FILTER and unknown types only log and
        // leave the option reset.
        switch (type) {
        case TEXT_FILTER:
            // Takes only the first search value and expects at least one.
            option.setValue(filterItem.getSearchValues().get(0).getValue());
            break;
        case DATE_FILTER:
            applyDateFilter(option, filterItem);
            break;
        case SELECT_FILTER:
            applySelectFilter(option, filterItem);
            break;
        case NUMERIC_FILTER:
            LogUtils.w("Numeric filter not implemented");
            break;
        default:
            LogUtils.w("Unknown filter type: " + filterItem.getFieldType());
        }
    }

    private void applySelectFilter(FilterOption option, FilterItem filterItem) {
        // Uses this config's own type, not the child or non-child override used by the counting
        // methods.
        TreeSet<SubFilterItem> subItems = option.getSubFilterItems(this.type, this.classificationId,
                this.parentWorkOrderTypeId, this.attributeDefinitionId);
        // Saved ids are held as strings and matched with String.valueOf(id), so search values "12"
        // and "40" check sub-items 12 and 40 and uncheck all others.
        Set<String> subItemsToCheck = new HashSet<String>();

        List<FilterValue> filterValues = filterItem.getSearchValues();
        for (FilterValue value : filterValues) {
            subItemsToCheck.add(value.getValue());
        }
        // An option without sub-items is left unchanged.
        if (subItems == null) {
            return;
        }

        for (SubFilterItem subItem : subItems) {
            subItem.setChecked(subItemsToCheck.contains(String.valueOf(subItem.getId())));
        }
    }

    private void applyDateFilter(FilterOption option, FilterItem filterItem) {
        try {
            // Values are parsed with Joda's DateTime.parse; a malformed string throws
            // IllegalArgumentException, which is caught below.
            switch (filterItem.getSearchTypeEnum()) {
            case IN_BETWEEN:
                // Both ends are parsed before either is set, so a bad end value leaves both bounds
                // unset. Too few values also leave the option reset.
                if (filterItem.getSearchValues().size() >= 2) {
                    FilterValue startFilterValue = filterItem.getSearchValues().get(0);
                    FilterValue endFilterValue = filterItem.getSearchValues().get(1);
                    DateTime dateStart = DateTime.parse(startFilterValue.getValue());
                    DateTime dateEnd = DateTime.parse(endFilterValue.getValue());
                    option.setFromDate(dateStart.toDate());
                    option.setToDate(dateEnd.toDate());
                }
                break;
            case GREATER_THAN:
                if (filterItem.getSearchValues().size() >= 1) {
                    FilterValue filterValue = filterItem.getSearchValues().get(0);
                    DateTime dateTime = DateTime.parse(filterValue.getValue());
                    option.setFromDate(dateTime.toDate());
                }
                break;
            case LESS_THAN:
                if (filterItem.getSearchValues().size() >= 1) {
                    FilterValue filterValue = filterItem.getSearchValues().get(0);
                    DateTime dateTime = DateTime.parse(filterValue.getValue());
                    option.setToDate(dateTime.toDate());
                }
                break;
            case EQUALS:
                if (filterItem.getSearchValues().size() >= 1) {
                    FilterValue filterValue = filterItem.getSearchValues().get(0);
                    DateTime dateTime = DateTime.parse(filterValue.getValue());
                    // EQUALS sets both bounds to the same instant.
                    option.setFromDate(dateTime.toDate());
                    option.setToDate(dateTime.toDate());
                }
                break;
            case LAST_30_DAYS:
                // Set the UI to match the last 30 days
                DateTime currentDate = new DateTime();
                DateTime dateTime30DaysBack = currentDate.minusDays(30);

                Calendar test = new GregorianCalendar();
                test.add(Calendar.DAY_OF_YEAR, -30);

                // set the UI values
                option.setFromDate(dateTime30DaysBack.toDate());
                option.setToDate(currentDate.toDate());
                break;
            // Any other search type leaves the date bounds as reset.
            default:
            }
        } catch (IllegalArgumentException iae) {
            LogUtils.e("Failed to parse date time from saved filter: ", iae);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FilterConfig that = (FilterConfig) o;

        // Equality covers parent type, attribute definition, form definition, list type and
        // classification id, so configs with different selections or text filters are equal.
        if (parentWorkOrderTypeId != that.parentWorkOrderTypeId) {
            return false;
        }
        if (attributeDefinitionId != that.attributeDefinitionId) {
            return false;
        }
        if (formDefinitionId != that.formDefinitionId) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        return classificationId != null ? classificationId.equals(that.classificationId) : that.classificationId == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, folding each long's high and low
        // 32 bits together with XOR.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (int) (parentWorkOrderTypeId ^ (parentWorkOrderTypeId >>> 32));
        result = 31 * result + (int) (attributeDefinitionId ^ (attributeDefinitionId >>> 32));
        result = 31 * result + (int) (formDefinitionId ^ (formDefinitionId >>> 32));
        result = 31 * result + (classificationId != null ? classificationId.hashCode() : 0);
        return result;
    }

    /**
     * Create a new empty filter config.
     * 
     * @return the filter config.
     */
    public static FilterConfig makeEmptyFilterConfig() {
        FilterConfig result = new FilterConfig();
        // A non-null empty list lets getFilterableAttributesForUser and reset iterate, and both
        // counts are zero.
        result.filterableAttributes = new ArrayList<FilterOption>();
        result.formDefinitionId = 0;
        return result;
    }

    public void setClassificationId(Long classificationId) {
        this.classificationId = classificationId;
    }

    @Override
    public String toString() {
        // Leaves out the options, so two configs with the same ids print alike whatever their
        // selections.
        return "FilterConfig{" + "type=" + type + ", parentWorkOrderTypeId=" + parentWorkOrderTypeId + ", attributeDefinitionId="
                + attributeDefinitionId + ", formDefinitionId=" + formDefinitionId + ", textFilter='" + textFilter + '\''
                + ", classificationId=" + classificationId + '}';
    }

    public Long getClassificationId() {
        return classificationId;
    }

}
