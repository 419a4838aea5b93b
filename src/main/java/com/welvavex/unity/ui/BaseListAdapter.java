/*
 * Holds list rows as one-entry maps keyed by KEY_ITEM and keeps two lists: listDataMap, the rows
 * currently shown, and originalListDataMap, the unfiltered base that every filter starts from.
 * setItems, reload and the constructor fill both, while filter, filterWithText and the legacy text
 * filter rebuild only listDataMap from the base. sort reorders both so a later filter keeps the
 * order. Subclasses supply notifyDataSetChanged, which the mutating methods call to refresh the
 * UI.
 */
package com.welvavex.unity.ui;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.DomainItemListFilter;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common code for search filtering of list adapters
 */
public abstract class BaseListAdapter<K>
{
    /**
     * Rows currently visible; size, getListItem and createFilteredItemList read this list, not the
     * base.
     */
    private List<Map<String, K>> listDataMap;
    /**
     * Hold the original list data to provide filtering base
     */
    protected List<Map<String, K>> originalListDataMap;

    public void setItems(Collection<K> items)
    {
        listDataMap = toListDataMap(items);
        // The base is a shallow copy, so later filtering that reassigns listDataMap leaves it
        // intact; no UI notification is sent here.
        originalListDataMap = new ArrayList<>(listDataMap);
    }

    protected void notifyDataSetInvalidated()
    {
        notifyDataSetChanged();
    }

    protected abstract void notifyDataSetChanged();

    private static final String KEY_ITEM = "item";

    public BaseListAdapter(List<Map<String, K>> listDataMap)
    {
        this.listDataMap = listDataMap;
        if (listDataMap != null)
        {
            // A null list leaves both fields null, so setItems must run before size, sorting or
            // reload.
            originalListDataMap = new ArrayList<>(this.listDataMap);
        }
        else
        {
            originalListDataMap = null;
        }
    }

    public int size()
    {
        return listDataMap.size();
    }

    public List<Map<String, K>> getListItems()
    {
        return listDataMap;
    }

    public K getListItem(int i)
    {
        Map<String, K> listItem = listDataMap.get(i);
        return getMapItem(listItem);
    }

    public K getMapItem(Map<String, K> listItem)
    {
        return listItem.get(KEY_ITEM);
    }

    public void reload(List<? extends K> listData)
    {
        List<Map<String, K>> newListData = toListDataMap(listData);
        reloadMap(newListData);
        // reloadMap refills the existing listDataMap object and notifies before the base is
        // replaced with a copy of the new rows.
        originalListDataMap = new ArrayList<>(listDataMap);
    }

    /**
     * Delegates to the new method with this signature, passing true
     */
    public void sort(final Comparator<K> itemComparator)
    {
        // Default to notifying the UI
        sort(itemComparator, true);
    }

    public void sort(final Comparator<K> itemComparator, boolean reportToUI)
    {
        Comparator<Map<String, K>> comparator = new Comparator<Map<String, K>>()
        {
            @Override
            public int compare(Map<String, K> lhsMap, Map<String, K> rhsMap)
            {
                K lhs = getMapItem(lhsMap);
                K rhs = getMapItem(rhsMap);
                return itemComparator.compare(lhs, rhs);
            }
        };

        // Sorting the base too means a filter applied later returns rows in this order; when both
        // fields refer to the same list it is simply sorted twice.
        Collections.sort(this.listDataMap, comparator);
        Collections.sort(this.originalListDataMap, comparator);
        if (reportToUI)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Filters with FilterConfig and updates the UI if indicated.
     */
    public void filter(FilterConfig filterConfig, boolean reportToUI)
    {
        // Filter by DomainItemListFilter
        listDataMap = performFiltering(filterConfig);

        // Finally, do UI notification:
        if (reportToUI)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the filtered list that the given config would select
     */
    public List<Map<String, K>> performFiltering(FilterConfig filterConfig)
    {
        // A null config returns this empty list, hiding every row.
        List<Map<String, K>> filteredList = new ArrayList<>();
        if (filterConfig != null)
        {
            int filterCount = filterConfig.getFilterCount(false, 0, 0);

            // If there are no configuration filters set and there's no text filter search text, the original list is sufficient
            if (filterCount == 0 && TextUtils.isEmpty(filterConfig.getTextFilter()))
            {
                // The base list object itself is returned, not a copy, so after filter assigns it,
                // listDataMap and originalListDataMap are the same list.
                filteredList = originalListDataMap;
            }
            else
            {
                for (Map<String, K> listItem : originalListDataMap)
                {
                    K item = getMapItem(listItem);
                    // Items are cast to BaseDomainItemListItem, so this path requires K to be that
                    // type or a subtype.
                    if (DomainItemListFilter.matches((BaseDomainItemListItem)item, filterConfig))
                    {
                        filteredList.add(listItem);
                    }
                }
            }
        }
        return filteredList;
    }

    /**
     * Filters the list by the given filter text, ignoring all ParentFilter config.
     */
    public void filterWithText(String filterText, boolean reportToUI)
    {
        // Filter by DomainItemListFilter
        listDataMap = performTextFiltering(filterText);

        // Finally, do UI notification:
        if (reportToUI)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the items that contain the given text
     */
    public List<Map<String, K>> performTextFiltering(String filterText)
    {
        List<Map<String, K>> filteredList = new ArrayList<>();

        // If there's no text filter search text, all items are representable
        if (TextUtils.isEmpty(filterText))
        {
            // Same sharing as in performFiltering: empty or null text returns the base list object
            // itself.
            filteredList = originalListDataMap;
        }
        else
        {
            for (Map<String, K> listItem : originalListDataMap)
            {
                K item = getMapItem(listItem);
                if (DomainItemListFilter.matchesText((BaseDomainItemListItem)item, filterText))
                {
                    filteredList.add(listItem);
                }
            }
        }
        return filteredList;
    }

    public List<Map<String, K>> legacyPerformFiltering(CharSequence constraint)
    {
        List<Map<String, K>> newListData;

        // The text is lowercased once below and matches(K, String) receives it; the base version
        // returns false, so only subclasses that override it, such as BaseFeatureListAdapter, keep
        // any rows for non-empty text.
        String charString = constraint == null ? null : constraint.toString();
        if (TextUtils.isEmpty(charString))
        {
            newListData = originalListDataMap;
        }
        else
        {
            newListData = new ArrayList<>();
            String filter = charString.toString().toLowerCase();
            for (Map<String, K> listItem : originalListDataMap)
            {
                K item = getMapItem(listItem);
                if (matches(item, filter))
                {
                    newListData.add(listItem);
                }
            }
        }
        return newListData;
    }

    /**
     * match item against text filter
     */
    protected boolean matches(K item, String filter)
    {
        return false;
    }

    public void reloadMap(List<Map<String, K>> newListData)
    {
        // Clears and refills the list in place, so any holder of the same list object sees the new
        // rows.
        listDataMap.clear();
        for (Map<String, K> listItem : newListData)
        {
            listDataMap.add(listItem);
        }

        if (listDataMap.isEmpty())
        {
            notifyDataSetInvalidated();
        }
        else
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Wraps each item in its own HashMap with the single key KEY_ITEM, preserving order; three
     * items give three one-entry maps.
     */
    public static <J> List<Map<String, J>> toListDataMap(Collection<? extends J> listData)
    {
        List<Map<String, J>> result = new ArrayList<>();
        for (J item : listData)
        {
            Map<String, J> entry = new HashMap<>();
            entry.put(KEY_ITEM, item);
            result.add(entry);
        }
        return result;
    }

    /**
     * Returns size copies of KEY_ITEM; size 3 gives a three-element array whose entries are all
     * that key.
     */
    public static String[] toArray(int size)
    {
        String[] result = new String[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = KEY_ITEM;
        }
        return result;
    }

    /**
     * Case-insensitive substring test: s "Main St" with filter "st" becomes "main st" and "st", so
     * it returns true.
     */
    public static boolean matches(String s, String filter)
    {
        return s.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * Flattens the visible rows back into items; each row map holds one entry, so the result has
     * one item per row, or is null when listDataMap was never set.
     */
    public List<K> createFilteredItemList()
    {
        if (this.listDataMap != null)
        {
            List<K> result = new ArrayList<>();
            for (Map<String, K> listMap : this.listDataMap)
            {
                result.addAll(listMap.values());
            }
            return result;
        }
        return null;
    }

    public List<Map<String, K>> getOriginalListDataMap()
    {
        return originalListDataMap;
    }
}
