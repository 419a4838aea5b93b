package com.welvavex.unity.data;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.attributetype.BaseAbstractType;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.json.config.formdefinition.FilterOption;

import java.util.List;
import java.util.TreeSet;

public class DomainItemListFilter {

    /**
     * Checks the item against the text filter and against each filterable attribute of the filter config.
     *
     * @param item         The item to compare against the FilterConfig
     * @param filterConfig The object to check against the DomainItem
     * @return true if the DomainItem matches the FilterConfig requirements, false otherwise
     */
    public static boolean matches(BaseDomainItemListItem item, FilterConfig filterConfig) {
        // A null filter config or one that is reset matches every item.
        if (filterConfig != null) {
            boolean matches = true;

            if (filterConfig.isReset()) {
                return true;
            }

            // The text filter runs first. Attribute options are checked only if the text matched.
            if (filterConfig.getTextFilter() != null) {
                matches = matchesText(item, filterConfig.getTextFilter());
            }

            if (matches) {
                List<FilterOption> filterableAttributes = filterConfig.getFilterableAttributesForUser();
                for (FilterOption filterOption : filterableAttributes) {
                    String columnName = filterOption.getColumnName();
                    CustomFieldData customFieldData = item.get(columnName);
                    // An option column the item lacks is skipped, and the remaining options are
                    // still checked.
                    if (customFieldData == null) {
                        LogUtils.wt("Failed to find attribute on domain item: " + columnName + " formDefinition "+ item.getFormDefinition());
                        continue;
                    }
                    BaseAbstractType type = customFieldData.getAttributeDefinition().getBaseAbstractType();
                    if ((filterOption.getColumnName().equals(DomainItem.Property.workOrderStatus.name()) || filterOption.getColumnName().equals(DomainItem.Property.workOrderType.name())) && (item instanceof AssetListItem)) {
                        TreeSet<SubFilterItem> subFilterItems = filterOption.getSubFilterItems(filterConfig);
                        matches = type.matches(customFieldData, filterOption, item.isChildDomainItem(), subFilterItems);
                    } else {
                        TreeSet<SubFilterItem> subFilterItems = filterOption.getSubFilterItems(filterConfig);
                        matches = type.matches(customFieldData, filterOption, item.isChildDomainItem(), subFilterItems);
                    }
                    // Stops at the first option that fails. With no options, the text result
                    // stands.
                    if (matches == false) {
                        break;
                    }
                }
            }
            return matches;
        }
        return true;
    }

    public static boolean matchesText(BaseDomainItemListItem item, String text) {
        // An empty filter text matches everything. The text must not be null.
        if (text.equals("")) {
            return true;
        }
        String cachedSearchText = item.getCachedSearchText();
        // The cached search text is reused only when it exists and is locked. Otherwise it is
        // rebuilt.
        if (cachedSearchText == null || !item.isSearchTextLocked()) {
            cachedSearchText = item.generateCachedSearchText();
        }
        return matches(cachedSearchText, text);
    }

    /**
     * Determines if all of the tokens in the filterText match the Title of the BaseDomainItem
     */
    public static boolean matches(String title, String text) {
        // Every space-separated token must appear in the title, ignoring case and order. "pump
        // north" matches "North Pump Station". Empty tokens from repeated spaces always match.
        String[] tokens = text.toLowerCase().split(" ");

        String lower = title.toLowerCase();
        for (String token : tokens) {
            if (!lower.contains(token)) {
                return false;
            }
        }
        return true;
    }
}
