/*
 * Supplies sort configurations and comparators for lists of domain items, keyed by form definition
 * id. A static cache loads each form definition's parsed sort config on demand. A static map
 * remembers the current sort option for each form definition. createComparator picks the option to
 * use, builds a proximity, priority or attribute comparator, applies the direction and then
 * records that option as current; getCurrentSort stores and returns the form's default when
 * nothing is recorded.
 */
package com.welvavex.unity.ui;

import com.welvavex.common.Platform;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.Cache;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.sql.FormDefinitionTable;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.formdefinition.SortConfig;
import com.welvavex.unity.json.config.formdefinition.SortOption;
import com.welvavex.unity.location.BaseGlobalLocationListener;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.util.android.NumberUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortConfigCache {
    /**
     * On a miss this queries the form definition table; a missing form definition yields an empty
     * sort config instead of null, so getSortOptions can call through the result without a null
     * check.
     */
    private static final Cache<Long, SortConfig> sortConfigCache = new Cache<Long, SortConfig>() {
        @Override
        protected SortConfig load(Long formDefinitionId) {
            LogUtils.i("Getting sort options for formDefinitionId: " + formDefinitionId);
            FormDefinitionData formDefinition = FormDefinitionTable.TABLE.queryById(false, formDefinitionId);

            if (formDefinition == null) {
                return SortConfig.makeEmptySortConfig();
            }
            return formDefinition.getParsedSortConfig();
        }
    };

    public static SortConfig getSortConfig(long formDefinitionId) {
        return sortConfigCache.get(formDefinitionId);
    }

    /**
     * Last sort option per form definition id, written through setCurrentSort by createComparator
     * and reset, and emptied by resetSortOptions.
     */
    private static final Map<Long, SortOption> currentSortOptions = new HashMap<>();

    public static List<SortOption> getSortOptions(long formDefinitionId) {
        return sortConfigCache.get(formDefinitionId).getAllSortableAttributes();
    }

    /**
     * After clearing, the next getCurrentSort for any form falls back to that form's default.
     */
    public static void resetSortOptions() {
        currentSortOptions.clear();
    }

    /**
     * A null sortOption means reuse the form's current sort. Returns null, after showing a
     * no-location error dialog, when proximity sorting is asked for without a known position; the
     * current sort is then left unchanged, so callers must handle a null comparator.
     */
    public static <T extends BaseDomainItemListItem> Comparator<T> createComparator(final long formDefinitionId, SortOption sortOption) {

        final SortOption comparatorSortOption = (sortOption == null) ? getCurrentSort(formDefinitionId) : sortOption;

        Comparator<T> comparator;

        // The option's column name must be non-null, because switching on a null String throws a
        // NullPointerException; every name other than the three cases is treated as an attribute
        // key.
        switch (comparatorSortOption.getColumnName()) {
            case "__distance": {
                BasePositionMetaData location = BaseGlobalLocationListener.getInstance(true).getLatestPositionMetaData();

                if (location == null) {
                    LogUtils.w("Cannot sort by proximity with no current location");
                    String dialogTiitle = Platform.getInstance().getString(R.string.er_no_location_title);
                    String dialogMessage = Platform.getInstance().getString(R.string.er_no_location);
                    BaseUiUtils.getInstance().show(new DialogArgs<>(dialogTiitle, dialogMessage).setError(true));
                    return null;
                }

                comparator = BaseMapUtils.getInstance().getFeatureListItemProximityComparator(location);

                break;
            }

            case "workOrderPriority":
            case "priority":

                // Priorities come from the activity's domain item for Cityworks work activities
                // and from the work order priority otherwise. Before any reversal, missing
                // priorities sort first, then priorities without a category value by description
                // ignoring case, then priorities with category values by precedence, e.g.
                // precedence 1 before 3.
                comparator = new Comparator<T>() {

                    @Override
                    public int compare(BaseDomainItemListItem lhs, BaseDomainItemListItem rhs) {

                        DomainValue lhsPriority = null;
                        DomainValue rhsPriority = null;
                        if (CommonUtil.isCityworksWorkActivity()) {
                            lhsPriority = CommonUtil.getActivityPriority(lhs.getDomainItem());
                            rhsPriority = CommonUtil.getActivityPriority(rhs.getDomainItem());
                        } else {
                            lhsPriority = lhs.getWorkOrderPriority();
                            rhsPriority = rhs.getWorkOrderPriority();
                        }

                        int result;
                        if ((lhsPriority == null) && (rhsPriority == null)) {
                            result = 0;
                        } else if (lhsPriority == null) {
                            // null priorities sort before non-null ones
                            result = -1;
                        } else if (rhsPriority == null) {
                            // null priorities sort before non-null ones
                            result = 1;
                        } else {

                            CategoryValue lhsCategoryValue = lhsPriority.getCategoryValue();
                            CategoryValue rhsCategoryValue = rhsPriority.getCategoryValue();

                            if ((lhsCategoryValue == null) && (rhsCategoryValue == null)) {
                                // neither are category values, compare descriptions
                                result = StringUtils.compareIgnoreCase(lhsPriority.getDescription(), rhsPriority.getDescription());
                            } else if (lhsCategoryValue == null) {
                                // null category values sort before non-null ones
                                result = -1;
                            } else if (rhsCategoryValue == null) {
                                // null category values sort before non-null ones
                                result = 1;
                            } else {
                                // both are category values, comparing by precedence
                                result = NumberUtils.compare(lhsCategoryValue.getPrecedence(), rhsCategoryValue.getPrecedence());
                            }
                        }

                        // if we still haven't figured it out, then sort by name
                        if (result == 0) {
                            // Ties at any level, including two missing priorities, are broken by
                            // display text ignoring case, so items with equal priority still come
                            // out in alphabetical order.
                            return StringUtils.compareIgnoreCase(lhs.getDisplayText(), rhs.getDisplayText());
                        }

                        return result;
                    }
                };
                break;


            default:

                comparator = new Comparator<T>() {

                    @Override
                    public int compare(BaseDomainItemListItem lhs, BaseDomainItemListItem rhs) {

                        CustomFieldData lhsCustomFieldData = lhs.get(comparatorSortOption.getColumnName());
                        CustomFieldData rhsCustomFieldData = rhs.get(comparatorSortOption.getColumnName());

                        // If either item lacks the attribute, the pair counts as equal and a
                        // warning is logged on each such comparison instead of failing the sort.
                        if ((lhsCustomFieldData == null) || (rhsCustomFieldData == null)) {
                            String message = "Failed to find attribute for column, probably bad sortConfig on the form definition: [" + comparatorSortOption.getColumnName() + "] form definition: " + formDefinitionId;

                            LogUtils.wt(message);
                            return 0;
                        }

                        // The value comparator comes only from the left item's attribute
                        // definition and is applied to both values, so both items are expected to
                        // share the column's definition.
                        Comparator<Serializable> typeComparator = lhsCustomFieldData.getAttributeDefinition().getBaseAbstractType().getComparator(lhsCustomFieldData.getAttributeDefinition());

                        int result = typeComparator.compare(lhsCustomFieldData.getValue(), rhsCustomFieldData.getValue());

                        if (result == 0) {
                            // fall back to sorting by display text
                            return StringUtils.compareIgnoreCase(lhs.getDisplayText(), rhs.getDisplayText());
                        }

                        return result;
                    }
                };

                break;
        }

        // reverse the comparator if the order is descending instead of ascending;
        // for Cityworks activity priorities the direction is inverted
        if (CommonUtil.isCityworksWorkActivity() && comparatorSortOption.getColumnName().equals("priority")) {
            // Only the column name "priority" gets the inverted direction; "workOrderPriority" in
            // a Cityworks work activity still follows the normal rule of reversing when
            // descending.
            if (comparatorSortOption.isAscending()) {
                comparator = Collections.reverseOrder(comparator);
            }
        } else if (!comparatorSortOption.isAscending()) {
            comparator = Collections.reverseOrder(comparator);
        }

        // Recorded only after a comparator was built, so a later call with a null option reuses
        // this choice.
        setCurrentSort(formDefinitionId, comparatorSortOption);

        return comparator;
    }

    public static void setCurrentSort(long formDefinitionId, SortOption sortOption) {
        currentSortOptions.put(formDefinitionId, sortOption);
    }

    /**
     * When nothing is stored, reset writes the default into the map and the default is computed
     * again to return it, so later calls find the stored value.
     */
    public static SortOption getCurrentSort(long formDefinitionId) {
        SortOption currentSort = currentSortOptions.get(formDefinitionId);
        if (currentSort == null) {
            reset(formDefinitionId);
            currentSort = getDefault(formDefinitionId);
        }

        return currentSort;
    }

    public static void reset(long formDefinitionId) {
        setCurrentSort(formDefinitionId, getDefault(formDefinitionId));
    }

    /**
     * The first sortable attribute becomes the default only when there are at least two, e.g. a
     * list of three gives its first entry, while a null list or a list of one or none gives the
     * empty sort option.
     */
    public static SortOption getDefault(long formDefinitionId) {
        List<SortOption> sortOptions = getSortOptions(formDefinitionId);
        return (sortOptions == null) || (sortOptions.size() <= 1) ? SortOption.makeEmptySortOption() : sortOptions.get(0);
    }
}
